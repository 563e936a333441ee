/*
 * Lists the ad networks by constant; FACEBOOK is the only one.
 */
package com.allefen.ad;

/**
 * The ad networks the app tells apart.
 */
public enum AdProviderType {
    FACEBOOK
}
