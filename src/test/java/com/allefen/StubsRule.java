/*
 * Starts a StubServer for each test and points five URL settings at its paths. JUnit runs before()
 * ahead of each test's @Before and after() after its @After, so the public stubs field is set by
 * the time a test's setUp reads it.
 */
package com.allefen;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.stubs.StubServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the server stand-ins on a free port for a test and points the app's settings at them.
 */
public class StubsRule extends ExternalResource {

    public StubServer stubs;

    @Override
    protected void before() throws Throwable {
        stubs = StubServer.start(0);
        FeatureToggle.put(ConfigKeys.ANALYTICS_URL, stubs.url("/events"));
        FeatureToggle.put(ConfigKeys.SUPPORT_TICKETS_URL, stubs.url("/tickets"));
        FeatureToggle.put(ConfigKeys.CLOUD_URL, stubs.url("/cloud/"));
        FeatureToggle.put(ConfigKeys.DVR_URL, stubs.url("/dvr/"));
        FeatureToggle.put(ConfigKeys.XMODE_SERVICE_URL, stubs.url("/xdk/"));
    }

    /**
     * Lets uploads still under way finish first, so their events don't spill into the next test.
     */
    @Override
    protected void after() {
        try {
            // A fixed 300 ms pause rather than a wait on the server.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the server is still stopped.
            Thread.currentThread().interrupt();
        }
        stubs.stop();
    }
}
