/*
 * Lists the supported countries as constants, in alphabetical order of code.
 */
package com.allefen.common;

/**
 * The countries the app is set up for, by ISO 3166 code.
 */
public enum CountryCode {
    AU, BR, CA, CH, CL, CN, CO, DE, DK, ES, FI, FR, GB, GR, HK, ID, IE, IL, IT, JP, KR, MX, NO, RU, SG, TR,
    TW, US, ZA
}
