/*
 * Sets the location SDK's service URL from the stored setting. It then asks each SDK manager
 * whether it may start, starts only those that allow it, and passes the start source along to
 * each.
 */
package com.allefen.servicesdk;

import android.content.Context;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.servicesdk.tamoco.TamocoSdkManager;
import com.allefen.servicesdk.xmode.XmodeSdkManager;

import io.vallelin.locs.xdk.initialize.AndroidXDK;

/**
 * Starts the location SDKs that may run.
 */
public class ServiceSDKUtil {

    /**
     * Where a start of the SDKs comes from, as their managers log it.
     */
    public enum InitSource {
        /**
         * The string, not the constant name, is what getValue hands to the managers.
         */
        APP_START("app_start");

        private final String value;

        InitSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Points the location SDK at its service, then starts each SDK whose manager allows it.
     */
    public static void initSdks(Context context, InitSource source) {
        // The URL is set first, before either manager is asked. An unset setting passes the key's
        // default.
        AndroidXDK.setServiceUrl(FeatureToggle.get(ConfigKeys.XMODE_SERVICE_URL));
        if (TamocoSdkManager.canInitializeSdk()) {
            TamocoSdkManager.initTamocoSdk(context, source);
        }
        if (XmodeSdkManager.canInitializeSdk()) {
            XmodeSdkManager.initXmodeSdk(context, source);
        }
    }
}
