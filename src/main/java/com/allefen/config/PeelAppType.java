/*
 * Names the app builds; APP_TYPE stores one by its constant name.
 */
package com.allefen.config;

/**
 * The kind of app this build runs as.
 */
public enum PeelAppType {
    SSR_S4,
    SSR,
    PSR
}
