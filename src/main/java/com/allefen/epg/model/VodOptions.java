/*
 * Holds the fields of one on-demand viewing option as read from program meta data. The class
 * exposes them read-only, and nothing in it sets them, so their values are whatever the data they
 * were read from contained.
 */
package com.allefen.epg.model;

/**
 * One way to watch a program on demand, as the program's meta data gives it: the provider's host,
 * the link that opens the video, where to get the provider's app, and the platform it is for.
 */
public class VodOptions {

    private String host;
    private String video;
    private String downloadLink;
    private String androidPackageName;
    private Platform platform;

    public String getHost() {
        return host;
    }

    public String getVideo() {
        return video;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getAndroidPackageName() {
        return androidPackageName;
    }

    public Platform getPlatform() {
        return platform;
    }
}
