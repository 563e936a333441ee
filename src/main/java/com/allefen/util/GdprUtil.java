/*
 * Decides whether the GDPR applies from the device locale's country, checked against a fixed set.
 * It reads consent separately from the GDPR_CONSENT toggle; the two checks are independent, so
 * callers combine them.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Where the GDPR applies and whether the user consented to the location SDKs there.
 */
public class GdprUtil {

    /**
     * The countries where the GDPR (or the UK's copy of it) applies: the EU, the rest of the EEA
     * and the UK, by ISO 3166 code.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList("AT", "BE", "BG", "CY", "CZ",
            "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV",
            "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK"));

    /**
     * Judged from the device's own country, which the app's country list may lack.
     */
    public static boolean isGdprRegion() {
        // An empty country, as with a locale that has only a language, is not in the set and
        // counts as outside the region. Matching is case-sensitive against the upper-case codes.
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
    }

    public static boolean hasGdprConsent() {
        return FeatureToggle.isEnabled(ConfigKeys.GDPR_CONSENT);
    }
}
