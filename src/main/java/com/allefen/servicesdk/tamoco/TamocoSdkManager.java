/*
 * Gates and drives a third-party location SDK. canInitializeSdk combines location permission with
 * isFeatureEnabled, and initTamocoSdk uses GDPR region and consent to decide whether to start
 * collection or record the SDK as disabled. Starting goes through setSdkCollectionEnabled, which
 * queues the SDK start on the UI thread and logs the running state 3000 ms later. The enabled
 * status is stored in FeatureToggle under TAMOCO_SDK_ENABLED and reported to InsightsTracker,
 * while setFeatureEnabled writes the separate TAMOCO_FEATURE_ENABLED key that isFeatureEnabled
 * reads. All state lives in FeatureToggle and the static country set.
 */
package com.allefen.servicesdk.tamoco;

import android.content.Context;

import com.allefen.common.CountryCode;
import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.config.PeelAppType;
import com.allefen.prefs.FeatureToggle;
import com.allefen.insights.tracking.InsightsTracker;
import com.allefen.servicesdk.ServiceSDKUtil;
import com.allefen.util.CountryUtil;
import com.allefen.util.GdprUtil;
import com.allefen.util.Logger;
import com.allefen.util.PermissionUtil;
import com.allefen.util.TaskRunner;
import com.tamoco.sdk.Tamoco;
import com.tamoco.sdk.TamocoConfig;

import java.util.HashSet;
import java.util.Set;

public class TamocoSdkManager {

    private static final String logTag = "com.allefen.servicesdk.tamoco.TamocoSdkManager";

    /**
     * Public set filled by the static block below; isFeatureEnabled checks the current CountryUtil
     * code against it.
     */
    public static final Set<CountryCode> supportedCountries = new HashSet<CountryCode>();

    static {
        //tamoco countries
        supportedCountries.add(CountryCode.GB);
        supportedCountries.add(CountryCode.CA);
        supportedCountries.add(CountryCode.JP);
    }

    /**
     * True only when isFeatureEnabled holds and location permission is granted; for example, the
     * feature on without permission gives false.
     */
    public static boolean canInitializeSdk() {
        boolean hasPerms = PermissionUtil.hasLocationPermission();
        boolean isFtEnabled = isFeatureEnabled();
        boolean shouldInitializeSdk = isFtEnabled && hasPerms;
        Logger.debug(logTag, "###TamocoSDK - canInitializeSdk:" + shouldInitializeSdk + ", feature enabled:" + isFtEnabled + ", lbs permission:" + hasPerms + ", country:" + CountryUtil.getCountryCode() + " running:" +!Tamoco.b());
        return shouldInitializeSdk;
    }

    public static boolean isFeatureEnabled() {
        boolean isCountryEnabled = supportedCountries.contains(CountryUtil.getCountryCode());
        boolean isFtEnabled = FeatureToggle.get(ConfigKeys.TAMOCO_FEATURE_ENABLED).booleanValue();
        // The result is the TAMOCO_FEATURE_ENABLED toggle forced to false for the SSR_S4 app type;
        // for example, toggle true on SSR_S4 yields false.
        boolean isFeatureEnabled = AppConfig.getAppType() != PeelAppType.SSR_S4 && isFtEnabled;
        Logger.debug(logTag, "isFeatureEnabled:" + isFeatureEnabled + " support region:" + isCountryEnabled + " GDPR region:" + GdprUtil.isGdprRegion() + " pn enabled:" + isFtEnabled);
        return isFeatureEnabled;
    }

    public static boolean isTamocoSdkEnabled() {
        // Reads the status written by setEnabledStatus and falls back to false when none has been
        // stored.
        boolean isEnabled = FeatureToggle.get(ConfigKeys.TAMOCO_SDK_ENABLED, false).booleanValue();
        Logger.debug(logTag, "isTamocoSdkEnabled:" + isEnabled);
        return isEnabled;
    }

    /**
     * Stores the status and reports the same value as a tracked setting; this does not start or
     * stop the SDK itself.
     */
    public static void setEnabledStatus(boolean enabled) {
        Logger.debug(logTag, "setEnabledStatus:" + enabled);
        FeatureToggle.put(ConfigKeys.TAMOCO_SDK_ENABLED, enabled);
        InsightsTracker.trackSetting(ConfigKeys.TAMOCO_SDK_ENABLED, enabled);
    }

    /**
     * Writes the key that isFeatureEnabled reads, not the status key used by isTamocoSdkEnabled.
     */
    public static void setFeatureEnabled(boolean enabled) {
        FeatureToggle.put(ConfigKeys.TAMOCO_FEATURE_ENABLED, enabled);
    }

    //sdk initialization steps
    public static void setSdkCollectionEnabled(boolean isEnabled) {
        // Enabling queues startTamoco on the UI thread, while disabling calls the SDK directly on
        // the caller's thread with the app context.
        if (isEnabled) {
            TaskRunner.runOnUiThread(logTag, "startSdk", () -> startTamoco());
        } else {
            Tamoco.a(AppConfig.getAppContext());
        }

        // The log is deferred by 3000 ms so that a queued start has had a chance to run before the
        // running flag is read.
        TaskRunner.postDelayed(logTag, logTag, () -> logSdkCollectionEnabled(isEnabled), 3000);
    }

    private static void startTamoco(){
        // The built config is passed to the SDK together with the Application first, and only
        // after that is the SDK called with the app context.
        TamocoConfig config = new TamocoConfig.Builder()
                .a()
                .a(false)
                .b(true)
                .b();
        Tamoco.a(AppConfig.getApplication(), config);
        Tamoco.b(AppConfig.getAppContext());
    }

    private static void logSdkCollectionEnabled(boolean isEnabled) {
        Logger.debug(logTag,"setSdkCollectionEnabled:" + isEnabled + " running:" +!Tamoco.b());
    }

    //outside the GDPR region the sdk is activated right away; inside it only with consent,
    //otherwise it is marked disabled
    public static void initTamocoSdk(Context context, ServiceSDKUtil.InitSource screen) {
        // isReadyForSdk only feeds the log, and the branch below repeats the GDPR checks. Trace:
        // in the GDPR region without consent the status is stored as false; outside the region, or
        // with consent, control goes to activateSdk.
        boolean isReadyForSdk = !GdprUtil.isGdprRegion() || GdprUtil.hasGdprConsent();
        Logger.debug(logTag,"initTamocoSdk:" + isReadyForSdk + ", screen:" + (screen!=null?screen.getValue():"null"));
        if (GdprUtil.isGdprRegion()) {
            if (GdprUtil.hasGdprConsent()) {
                activateSdk(context);
            } else {
                setEnabledStatus(false);
            }
        } else {
            activateSdk(context);
        }
    }

    private static void activateSdk(Context context) {
        // A null context skips both starting collection and saving the status, so the stored
        // status keeps its previous value.
        if (context != null) {
            setSdkCollectionEnabled(true);
            setEnabledStatus(true);
        }
    }
}
