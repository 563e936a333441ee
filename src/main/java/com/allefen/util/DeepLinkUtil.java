/*
 * Parses a link and accepts only the peel scheme with the appscope host. For each allowed setting
 * it picks a value from the query and writes it through FeatureToggle, converted to the setting's
 * type.
 */
package com.allefen.util;

import android.net.Uri;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.prefs.TypedKey;

import java.util.Arrays;
import java.util.List;

/**
 * Carries out the app's own peel:// links.
 */
public class DeepLinkUtil {

    private static final String LOG_TAG = "com.allefen.util.DeepLinkUtil";

    /**
     * The settings that a peel://appscope link may set, by the names the link gives them.
     */
    private static final List<TypedKey<?>> APP_SCOPE_KEYS = Arrays.asList(
            ConfigKeys.SAVE_BATTERY_ENABLED, ConfigKeys.TRIGGER_PERCENTAGE, ConfigKeys.RESULT_NOTIFICATION_COUNT);

    /**
     * peel://appscope?key=K&value=V stores V as the setting K; each other parameter that names a
     * setting stores its own value. source tells the log who handed the link on.
     */
    public static void handleDeepLink(String link, String source) {
        Logger.debug(LOG_TAG, source + ": " + link);
        Uri uri = Uri.parse(link);
        if (!"peel".equals(uri.getScheme()) || !"appscope".equals(uri.getHost())) {
            Logger.warn(LOG_TAG, "no handler for " + link);
            return;
        }
        for (TypedKey<?> key : APP_SCOPE_KEYS) {
            String value = key.getName().equals(uri.getQueryParameter("key"))
                    ? uri.getQueryParameter("value") : uri.getQueryParameter(key.getName());
            if (value != null) {
                put(key, value);
            }
        }
    }

    private static <T> void put(TypedKey<T> key, String value) {
        Class<T> type = key.getType();
        // Boolean settings use Boolean.valueOf, which is true only for "true" in any case. Every
        // other type is parsed with Integer.valueOf, which throws NumberFormatException on
        // non-numeric text.
        FeatureToggle.put(key, type.cast(type == Boolean.class ? Boolean.valueOf(value) : Integer.valueOf(value)));
    }
}
