/*
 * Gates and drives the AndroidXDK location SDK through the same flow as the Tamoco manager.
 * canInitializeSdk pairs location permission with isFeatureEnabled, and initXmodeSdk uses GDPR
 * region and consent to choose between activating the SDK and recording it as disabled. Activation
 * enables and initializes the SDK on the UI thread and stores XMODE_SDK_ENABLED in FeatureToggle
 * with an InsightsTracker report. Inside the GDPR region it also sends an opt-in request to the
 * SDK. Unlike the Tamoco manager, a missing feature key counts as enabled, and GDPR request
 * results are only logged.
 */
package com.allefen.servicesdk.xmode;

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

import io.vallelin.locs.xdk.gdpr.RequestResult;
import io.vallelin.locs.xdk.initialize.AndroidXDK;

import java.util.HashSet;
import java.util.Set;

public class XmodeSdkManager {

    private static final String logTag = "com.allefen.servicesdk.xmode.XmodeSdkManager";

    /**
     * Public set of 28 country codes filled by the static block; isFeatureEnabled checks the
     * current country against it.
     */
    public static final Set<CountryCode> supportedCountries = new HashSet<CountryCode>();

    static {
        //xmode countries
        supportedCountries.add(CountryCode.US);
        supportedCountries.add(CountryCode.GB);
        supportedCountries.add(CountryCode.ES);
        supportedCountries.add(CountryCode.FR);
        supportedCountries.add(CountryCode.IT);
        supportedCountries.add(CountryCode.DE);
        supportedCountries.add(CountryCode.AU);
        supportedCountries.add(CountryCode.JP);
        supportedCountries.add(CountryCode.KR);
        supportedCountries.add(CountryCode.SG);
        supportedCountries.add(CountryCode.HK);
        supportedCountries.add(CountryCode.TW);
        supportedCountries.add(CountryCode.CA);
        supportedCountries.add(CountryCode.MX);
        supportedCountries.add(CountryCode.RU);
        supportedCountries.add(CountryCode.ID);
        supportedCountries.add(CountryCode.CH);
        supportedCountries.add(CountryCode.IE);
        supportedCountries.add(CountryCode.CO);
        supportedCountries.add(CountryCode.TR);
        supportedCountries.add(CountryCode.CL);
        supportedCountries.add(CountryCode.IL);
        supportedCountries.add(CountryCode.ZA);
        supportedCountries.add(CountryCode.FI);
        supportedCountries.add(CountryCode.GR);
        supportedCountries.add(CountryCode.NO);
        supportedCountries.add(CountryCode.DK);
        supportedCountries.add(CountryCode.BR);
    }

    /**
     * True only when the feature is enabled and location permission is granted; for example, the
     * feature enabled without permission returns false.
     */
    public static boolean canInitializeSdk() {
        boolean hasPerms = PermissionUtil.hasLocationPermission();
        boolean isFtEnabled = isFeatureEnabled();
        boolean shouldInitializeSdk = isFtEnabled && hasPerms;
        Logger.debug(logTag, "###XmodeSDK - canInitializeSdk:" + shouldInitializeSdk + ", feature enabled:" + isFtEnabled + ", lbs permission:" + hasPerms + ", country:" + CountryUtil.getCountryCode());
        return shouldInitializeSdk;
    }

    public static boolean isFeatureEnabled() {
        boolean isCountryEnabled = supportedCountries.contains(CountryUtil.getCountryCode());
        //no config or true = enabled
        boolean isFtEnabled = (!FeatureToggle.contains(ConfigKeys.XMODE_FEATURE_ENABLED) || FeatureToggle.get(ConfigKeys.XMODE_FEATURE_ENABLED).booleanValue());
        // SSR_S4 builds are always off, whatever the toggle says; for example, with no
        // XMODE_FEATURE_ENABLED key on any other app type the result is true.
        boolean isFeatureEnabled = AppConfig.getAppType() != PeelAppType.SSR_S4 && isFtEnabled;
        Logger.debug(logTag, "isFeatureEnabled:" + isFeatureEnabled + " support region:" + isCountryEnabled + " GDPR region:" + GdprUtil.isGdprRegion() + " pn enabled:" + isFtEnabled);
        return isFeatureEnabled;
    }

    public static boolean isXmodeSdkEnabled() {
        // Defaults to false until setEnabledStatus has stored a value.
        boolean isEnabled = FeatureToggle.get(ConfigKeys.XMODE_SDK_ENABLED, false).booleanValue();
        Logger.debug(logTag, "isXmodeSdkEnabled:" + isEnabled);
        return isEnabled;
    }

    /**
     * Stores the status and reports it to insights; the SDK itself is not started or stopped here.
     */
    public static void setEnabledStatus(boolean enabled) {
        Logger.debug(logTag, "setEnabledStatus:" + enabled);
        FeatureToggle.put(ConfigKeys.XMODE_SDK_ENABLED, enabled);
        InsightsTracker.trackSetting(ConfigKeys.XMODE_SDK_ENABLED, enabled);
    }

    public static void setFeatureEnabled(boolean enabled) {
        FeatureToggle.put(ConfigKeys.XMODE_FEATURE_ENABLED, enabled);
    }

    //sdk initialization steps
    public static void setSdkCollectionEnabled(boolean isEnabled) {
        // Enabling queues startXmode on the UI thread, while disabling deactivates and disables
        // the SDK at once on the calling thread.
        if (isEnabled) {
            TaskRunner.runOnUiThread(logTag, "startSdk", () -> startXmode());
        } else {
            AndroidXDK.deactivateAndDisable(AppConfig.getAppContext());
        }

        // The result is read right after the branch, so when the start is queued rather than run
        // immediately, the log can show the state from before startXmode ran.
        Logger.debug(logTag, "setSdkCollectionEnabled:" + isEnabled + " result:" + AndroidXDK.isEnabled(AppConfig.getAppContext()));
    }

    private static void startXmode() {
        //must be enabled first to initialize
        AndroidXDK.enable(AppConfig.getAppContext());
        AndroidXDK.initializeIfEnabled(AppConfig.getApplication());
    }

    /**
     * Sends the consent choice to the SDK, and the result reaches only the log, through the
     * callbacks below.
     */
    public static void setGdprOptIn(boolean optIn) {
        if (optIn) {
            AndroidXDK.requestGDPROptIn(AppConfig.getAppContext(), result -> logGdprOptIn(result));
        } else {
            AndroidXDK.requestGDPROptOut(AppConfig.getAppContext(), result -> logGdprOptOut(result));
        }
    }

    private static void logGdprOptIn(RequestResult result) {
        Logger.debug(logTag,"###XmodeSDK setGdprOptIn:" + result);
    }

    private static void logGdprOptOut(RequestResult result) {
        Logger.debug(logTag,"###XmodeSDK setGdprOptIn:" + result);
    }

    //outside the GDPR region the sdk is activated right away; inside it only with consent,
    //otherwise it is marked disabled
    public static void initXmodeSdk(Context context, ServiceSDKUtil.InitSource screen) {
        // isReadyForSdk only feeds the log, and the branch below repeats the GDPR checks. Trace:
        // in the GDPR region with consent the SDK is activated and opt-in is then requested;
        // without consent the status is stored as false; outside the region the SDK is activated
        // without an opt-in request.
        boolean isReadyForSdk = !GdprUtil.isGdprRegion() || GdprUtil.hasGdprConsent();
        Logger.debug(logTag,"initXmodeSdk:" + isReadyForSdk + ", screen:" + (screen!=null?screen.getValue():"null"));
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
        // With a null context nothing happens, so the status and the SDK state stay as they were.
        if (context != null) {
            setSdkCollectionEnabled(true);
            setEnabledStatus(true);
            // The opt-in request follows the start and the status write; inside the GDPR region,
            // initXmodeSdk reaches this method only after consent was found.
            if (GdprUtil.isGdprRegion()) {
                setGdprOptIn(true);
            }
        }
    }
}
