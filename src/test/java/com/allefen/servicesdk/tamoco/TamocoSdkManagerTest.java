/*
 * Checks when the location SDK manager turns the SDK on: the feature flag and the app type gate
 * it, an app-start init also needs fine-location permission, and inside the GDPR region, which is
 * chosen here through the default locale, consent is also required. Status changes are reported as
 * analytics setting events on the stub server, and the tests poll for these. setUp turns
 * collection off and tearDown restores the default locale, because both are process-wide.
 */
package com.allefen.servicesdk.tamoco;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.config.PeelAppType;
import com.allefen.prefs.FeatureToggle;
import com.allefen.servicesdk.ServiceSDKUtil;
import com.allefen.stubs.StubServer;
import com.google.gson.JsonObject;
import com.tamoco.sdk.Tamoco;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TamocoSdkManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();
    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        TamocoSdkManager.setSdkCollectionEnabled(false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Whether an event reports the setting with the value. Each test waits for the events it
     * makes, so that none is left queued for the next test's collector.
     */
    private boolean awaitSetting(String setting, String value) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, scanning all events seen so far on each pass.
        for (int waited = 0; waited < 10000; waited += 50) {
            for (JsonObject event : stubs.analytics.events()) {
                if (event.has("setting") && setting.equals(event.get("setting").getAsString())
                        && value.equals(event.get("value").getAsString())) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void featureFollowsAppTypeAndToggle() {
        // Off until the flag is set; the SSR_S4 app type turns it off again even with the flag on.
        assertFalse(TamocoSdkManager.isFeatureEnabled());
        TamocoSdkManager.setFeatureEnabled(true);
        assertTrue(TamocoSdkManager.isFeatureEnabled());
        FeatureToggle.put(ConfigKeys.APP_TYPE, PeelAppType.SSR_S4.name());
        assertFalse(TamocoSdkManager.isFeatureEnabled());
    }

    @Test
    public void appStartRunsTheSdkOutsideTheGdprRegionAndTracksTheStatus() throws Exception {
        Locale.setDefault(Locale.US);
        TamocoSdkManager.setFeatureEnabled(true);
        // The first init runs without location permission, so the enabled status stays unset.
        ServiceSDKUtil.initSdks(app, ServiceSDKUtil.InitSource.APP_START);
        // no location permission: nothing starts
        assertTrue(Tamoco.b());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After fine location is granted, the same app-start init enables the SDK.
        ServiceSDKUtil.initSdks(app, ServiceSDKUtil.InitSource.APP_START);
        assertFalse(Tamoco.b());
        assertTrue(TamocoSdkManager.isTamocoSdkEnabled());
        assertTrue(awaitSetting("tamoco_sdk_enabled", "true"));
        // the other location SDK starts too
        assertTrue(awaitSetting("xmode_sdk_enabled", "true"));

        // Turning collection off undoes the start, which the same assertion as before the
        // permission was granted confirms.
        TamocoSdkManager.setSdkCollectionEnabled(false);
        assertTrue(Tamoco.b());
    }

    @Test
    public void inTheGdprRegionOnlyConsentStartsTheSdk() throws Exception {
        // An NL locale puts the device in the GDPR region; without consent the SDK stays off, but
        // a false status is still reported.
        Locale.setDefault(new Locale("nl", "NL"));
        TamocoSdkManager.initTamocoSdk(app, ServiceSDKUtil.InitSource.APP_START);
        assertTrue(Tamoco.b());
        assertFalse(TamocoSdkManager.isTamocoSdkEnabled());
        assertTrue(awaitSetting("tamoco_sdk_enabled", "false"));

        // Once consent is given, the same init call enables the SDK and reports true.
        FeatureToggle.put(ConfigKeys.GDPR_CONSENT, true);
        TamocoSdkManager.initTamocoSdk(app, ServiceSDKUtil.InitSource.APP_START);
        assertFalse(Tamoco.b());
        assertTrue(TamocoSdkManager.isTamocoSdkEnabled());
        assertTrue(awaitSetting("tamoco_sdk_enabled", "true"));
    }
}
