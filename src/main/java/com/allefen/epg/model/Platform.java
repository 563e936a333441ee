/*
 * Names the two platforms a VOD option can target: Android or the web.
 */
package com.allefen.epg.model;

/**
 * The platform a VOD option opens on.
 */
public enum Platform {
    ANDROID,
    WEB
}
