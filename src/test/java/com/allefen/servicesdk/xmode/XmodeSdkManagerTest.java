/*
 * Checks the second location SDK manager. Its feature flag counts as on when unset and is forced
 * off by the SSR_S4 app type. An app start in the GDPR region, with consent and coarse location,
 * enables the XDK, schedules its WorkManager jobs, reports the status as a setting event, and
 * sends the device's consent to the stub server. Later calls change consent and collection, and
 * their effects are awaited through the stub and the log instead of being read at once.
 */
package com.allefen.servicesdk.xmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.config.PeelAppType;
import com.allefen.prefs.FeatureToggle;
import com.allefen.servicesdk.ServiceSDKUtil;
import com.allefen.stubs.StubServer;

import io.vallelin.locs.xdk.initialize.AndroidXDK;
import io.vallelin.locs.xdk.initialize.AndroidXDKKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class XmodeSdkManagerTest {

    /**
     * The manager's fully qualified class name, used as the log tag to filter ShadowLog.
     */
    private static final String TAG = "com.allefen.servicesdk.xmode.XmodeSdkManager";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Polls the tagged log every 50 ms for up to 10 s, and throws AssertionError so a message that
     * never appears fails the test.
     */
    private void awaitLog(String message) throws InterruptedException {
        for (int waited = 0; waited < 10000; waited += 50) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
                if (item.msg.equals(message)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not logged: " + message);
    }

    @Test
    public void missingToggleCountsAsEnabled() {
        // With no toggle stored, the feature counts as enabled.
        assertTrue(XmodeSdkManager.isFeatureEnabled());
        XmodeSdkManager.setFeatureEnabled(false);
        assertFalse(XmodeSdkManager.isFeatureEnabled());
        XmodeSdkManager.setFeatureEnabled(true);
        // The app type overrides a flag that is set to true.
        FeatureToggle.put(ConfigKeys.APP_TYPE, PeelAppType.SSR_S4.name());
        assertFalse(XmodeSdkManager.isFeatureEnabled());
    }

    @Test
    public void appStartActivatesTheSdkAndOptsInInTheGdprRegion() throws Exception {
        // A German locale places the device in the GDPR region, where the consent set next is
        // required.
        Locale.setDefault(Locale.GERMANY);
        FeatureToggle.put(ConfigKeys.GDPR_CONSENT, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ServiceSDKUtil.initSdks(app, ServiceSDKUtil.InitSource.APP_START);

        assertTrue(AndroidXDK.isEnabled(app));
        assertTrue(XmodeSdkManager.isXmodeSdkEnabled());
        // the status is tracked as a setting; waiting for it leaves no event queued for other tests
        assertEquals("xmode_sdk_enabled", stubs.analytics.awaitEvents(1, 10000).get(0).get("setting").getAsString());
        // get() blocks on the WorkManager future; a non-empty result means the XDK scheduled work
        // under its tag.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(AndroidXDKKt.XDK_WORK_TAG).get();
        assertFalse(work.isEmpty());
        String deviceId = AndroidXDK.getDeviceId(app);
        // The stub returns the consent value it received for this device id, so TRUE means the
        // opt-in reached the server.
        assertEquals(Boolean.TRUE, stubs.locationSdk.awaitConsent(deviceId, true, 10000));
        awaitLog("###XmodeSDK setGdprOptIn:SUCCESS");

        // Withdrawing consent sends false for the same device id.
        XmodeSdkManager.setGdprOptIn(false);
        assertEquals(Boolean.FALSE, stubs.locationSdk.awaitConsent(deviceId, false, 10000));

        // Turning collection off disables the XDK right away, so it can be checked without
        // waiting.
        XmodeSdkManager.setSdkCollectionEnabled(false);
        assertFalse(AndroidXDK.isEnabled(app));
    }
}
