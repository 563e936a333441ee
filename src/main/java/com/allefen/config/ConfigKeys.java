/*
 * Declares each setting as a typed key with its stored name and default, for lookup through
 * FeatureToggle.get. The stored names and field names differ in places; the voice keys, for
 * example, carry a voice_ prefix that the fields drop. Code that reads a setting should go through
 * these constants rather than the raw strings.
 */
package com.allefen.config;

import com.allefen.prefs.TypedKey;
import com.allefen.ui.model.BillingResponse;

/**
 * Keys of the app's settings in FeatureToggle, with their defaults.
 */
public class ConfigKeys {

    /**
     * Defaults to the name of PeelAppType.PSR, which AppConfig.getAppType turns back into the
     * constant with valueOf; a value that matches no constant makes that call throw.
     */
    public static final TypedKey<String> APP_TYPE = new TypedKey<>("app_type", String.class, PeelAppType.PSR.name());

    /**
     * Where KinesisManager uploads the analytics events.
     */
    public static final TypedKey<String> ANALYTICS_URL = new TypedKey<>("analytics_url", String.class, "http://127.0.0.1:8700/events");

    /**
     * Where feedback tickets go (the support-ticket service) and the cloud API's base address.
     */
    public static final TypedKey<String> SUPPORT_TICKETS_URL = new TypedKey<>("support_tickets_url", String.class, "http://127.0.0.1:8700/tickets");
    /**
     * PeelCloud uses this as the Retrofit base, so it ends with a slash and relative paths such as
     * nlp/feedback land under it.
     */
    public static final TypedKey<String> CLOUD_URL = new TypedKey<>("cloud_url", String.class, "http://127.0.0.1:8700/cloud/");
    public static final TypedKey<String> SUPPORT_PAGE_URL = new TypedKey<>("support_page_url", String.class, "https://www.vendor.example/support");

    /**
     * The in-app product on sale: the ads-free experience.
     */
    public static final TypedKey<BillingResponse> BILLING_PRODUCT = new TypedKey<>("billing_product", BillingResponse.class, new BillingResponse("ads_free", "inapp"));
    /**
     * Has no default, unlike the other keys here.
     */
    public static final TypedKey<String> PERMISSION_STATE = new TypedKey<>("permission_state", String.class, null);
    /**
     * Debug and voice are both off until written.
     */
    public static final TypedKey<Boolean> DEBUG_ENABLED = new TypedKey<>("debug_enabled", Boolean.class, false);
    public static final TypedKey<Boolean> VOICE_ENABLED = new TypedKey<>("voice_enabled", Boolean.class, false);
    public static final TypedKey<String> VOICE_SERVICE = new TypedKey<>("voice_service", String.class, "Baidu");

    /**
     * Where xlog sends logs and exceptions (its log service); it ends with a slash.
     */
    public static final TypedKey<String> XLOG_URL = new TypedKey<>("xlog_url", String.class, "http://127.0.0.1:8700/xlog/");

    /**
     * Where the location SDK (AndroidXDK) sends its signals and GDPR requests; it ends with a slash.
     */
    public static final TypedKey<String> XMODE_SERVICE_URL = new TypedKey<>("xmode_service_url", String.class, "http://127.0.0.1:8700/xdk/");

    /**
     * Both toggles of this pair default to off.
     */
    public static final TypedKey<Boolean> TAMOCO_FEATURE_ENABLED = new TypedKey<>("tamoco_feature_enabled", Boolean.class, false);
    public static final TypedKey<Boolean> TAMOCO_SDK_ENABLED = new TypedKey<>("tamoco_sdk_enabled", Boolean.class, false);
    /**
     * A toggle that was never written counts as enabled (XmodeSdkManager).
     */
    public static final TypedKey<Boolean> XMODE_FEATURE_ENABLED = new TypedKey<>("xmode_feature_enabled", Boolean.class, true);
    /**
     * Defaults to off, unlike the feature toggle above.
     */
    public static final TypedKey<Boolean> XMODE_SDK_ENABLED = new TypedKey<>("xmode_sdk_enabled", Boolean.class, false);
    /**
     * Whether the user consented to the location SDKs in the GDPR region.
     */
    public static final TypedKey<Boolean> GDPR_CONSENT = new TypedKey<>("gdpr_consent", Boolean.class, false);

    /**
     * The DVR service; it ends with a slash.
     */
    public static final TypedKey<String> DVR_URL = new TypedKey<>("dvr_url", String.class, "http://127.0.0.1:8700/dvr/");
    /**
     * Both default to off.
     */
    public static final TypedKey<Boolean> REMOTE_ONLY = new TypedKey<>("remote_only", Boolean.class, false);
    public static final TypedKey<Boolean> TROUBLESHOOT_ENABLED = new TypedKey<>("troubleshoot_enabled", Boolean.class, false);

    /**
     * Each voice command has an enabled flag and a hinted flag, all off by default.
     */
    public static final TypedKey<Boolean> REMOTE_ENABLED = new TypedKey<>("voice_remote_enabled", Boolean.class, false);
    public static final TypedKey<Boolean> TUNE_IN_ENABLED = new TypedKey<>("voice_tune_in_enabled", Boolean.class, false);
    public static final TypedKey<Boolean> SURF_ENABLED = new TypedKey<>("voice_surf_enabled", Boolean.class, false);
    public static final TypedKey<Boolean> REMOTE_HINTED = new TypedKey<>("voice_remote_hinted", Boolean.class, false);
    public static final TypedKey<Boolean> TUNE_IN_HINTED = new TypedKey<>("voice_tune_in_hinted", Boolean.class, false);
    public static final TypedKey<Boolean> SURF_HINTED = new TypedKey<>("voice_surf_hinted", Boolean.class, false);

    /**
     * The save-battery feature: whether it is on, the battery level that triggers a save and how
     * many times the result is notified by itself. The names are those of the peel://appscope
     * link that sets them (DeepLinkUtil).
     */
    public static final TypedKey<Boolean> SAVE_BATTERY_ENABLED = new TypedKey<>("enableSaveBatteryFeature", Boolean.class, false);
    /**
     * Defaults to 20, so a save triggers at that level unless the link sets another.
     */
    public static final TypedKey<Integer> TRIGGER_PERCENTAGE = new TypedKey<>("triggerPercentage", Integer.class, 20);
    /**
     * Defaults to 3 automatic result notifications.
     */
    public static final TypedKey<Integer> RESULT_NOTIFICATION_COUNT = new TypedKey<>("doAutomaticResultNotificationCount", Integer.class, 3);

    /**
     * Whether the widget skips its setup layout, keeping what it shows and only rebinding its
     * setup button.
     */
    public static final TypedKey<Boolean> SKIP_SETUP_WIDGET = new TypedKey<>("skip_setup_widget", Boolean.class, false);
}
