/*
 * Treats Great Britain and Ireland together as the UK region.
 */
package com.allefen.util;

import com.allefen.common.CountryCode;

public class RegionUtil {

    public static boolean isUkRegion(CountryCode country) {
        return country == CountryCode.GB || country == CountryCode.IE;
    }
}
