package com.allefen.servicesdk.tamoco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.allefen.config.ConfigKeys;
import com.allefen.config.PeelAppType;
import com.allefen.prefs.FeatureToggle;
import com.allefen.servicesdk.ServiceSDKUtil;
import com.allefen.stubs.StubServer;
import com.google.gson.JsonObject;
import com.tamoco.sdk.Tamoco;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TamocoSdkManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    private StubServer stubs;

    @Before
    public void setUp() throws Exception {
        stubs = StubServer.start(0);
        FeatureToggle.put(ConfigKeys.ANALYTICS_URL, stubs.url("/events"));
        TamocoSdkManager.setSdkCollectionEnabled(false);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        stubs.stop();
    }

    @Test
    public void featureFollowsAppTypeAndToggle() {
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
        ServiceSDKUtil.initSdks(app, ServiceSDKUtil.InitSource.APP_START);
        // no location permission: nothing starts
        assertTrue(Tamoco.b());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceSDKUtil.initSdks(app, ServiceSDKUtil.InitSource.APP_START);
        assertFalse(Tamoco.b());
        assertTrue(TamocoSdkManager.isTamocoSdkEnabled());
        List<JsonObject> events = stubs.analytics.awaitEvents(1, 10000);
        assertEquals("tamoco_sdk_enabled", events.get(0).get("setting").getAsString());
        assertEquals("true", events.get(0).get("value").getAsString());

        TamocoSdkManager.setSdkCollectionEnabled(false);
        assertTrue(Tamoco.b());
    }

    @Test
    public void inTheGdprRegionOnlyConsentStartsTheSdk() {
        Locale.setDefault(Locale.FRANCE);
        TamocoSdkManager.initTamocoSdk(app, ServiceSDKUtil.InitSource.APP_START);
        assertTrue(Tamoco.b());
        assertFalse(TamocoSdkManager.isTamocoSdkEnabled());

        FeatureToggle.put(ConfigKeys.GDPR_CONSENT, true);
        TamocoSdkManager.initTamocoSdk(app, ServiceSDKUtil.InitSource.APP_START);
        assertFalse(Tamoco.b());
        assertTrue(TamocoSdkManager.isTamocoSdkEnabled());
    }
}
