/*
 * Records how often and when the battery screens were shown; the count and both times start at 0
 * until first written.
 */
package com.allefen.config;

import com.allefen.prefs.TypedKey;

/**
 * Keys of what the app's screens remember about the user in FeatureToggle, with their defaults.
 */
public class SettingsKeys {

    /**
     * How many times the battery opt-in screen has shown, and when it last did.
     */
    public static final TypedKey<Integer> BATTERY_OPTIN_COUNT = new TypedKey<>("battery_optin_count", Integer.class, 0);
    /**
     * Written together with the count, when the opt-in shows.
     */
    public static final TypedKey<Long> BATTERY_OPTIN_TIME = new TypedKey<>("battery_optin_time", Long.class, 0L);

    /**
     * When the battery report last showed.
     */
    public static final TypedKey<Long> BATTERY_REPORT_TIME = new TypedKey<>("battery_report_time", Long.class, 0L);
}
