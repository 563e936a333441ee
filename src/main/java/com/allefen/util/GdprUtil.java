package com.allefen.util;

import com.allefen.common.CountryCode;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

import java.util.EnumSet;
import java.util.Set;

/**
 * Where the GDPR applies and whether the user consented to the location SDKs there.
 */
public class GdprUtil {

    /**
     * The countries of the app's list where the GDPR (or the UK's copy of it) applies.
     */
    private static final Set<CountryCode> GDPR_COUNTRIES = EnumSet.of(CountryCode.DE, CountryCode.DK,
            CountryCode.ES, CountryCode.FI, CountryCode.FR, CountryCode.GB, CountryCode.GR, CountryCode.IE,
            CountryCode.IT, CountryCode.NO);

    public static boolean isGdprRegion() {
        return GDPR_COUNTRIES.contains(CountryUtil.getCountryCode());
    }

    public static boolean hasGdprConsent() {
        return FeatureToggle.isEnabled(ConfigKeys.GDPR_CONSENT);
    }
}
