/*
 * Maps the default locale's country onto the app's CountryCode enum.
 */
package com.allefen.util;

import com.allefen.common.CountryCode;

import java.util.Locale;

public class CountryUtil {

    /**
     * The country of the device's locale, or US when the app is not set up for it.
     */
    public static CountryCode getCountryCode() {
        try {
            // valueOf needs an exact constant name, so an empty country or one the enum lacks
            // throws, and the method falls back to US.
            return CountryCode.valueOf(Locale.getDefault().getCountry());
        } catch (IllegalArgumentException e) {
            return CountryCode.US;
        }
    }
}
