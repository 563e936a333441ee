/*
 * A value object for a VOD provider, with read-only fields, a case-insensitive ordering and a
 * readable string form.
 */
package com.allefen.util.model;

/**
 * A VOD provider the app knows (assets/vod_providers.json): the host that VOD options name and the
 * package of its Android app. Providers sort by host.
 */
public class VodProvider implements Comparable<VodProvider> {

    private String host;
    private String packageName;

    public String getHost() {
        return host;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int compareTo(VodProvider other) {
        // The comparison ignores case, so "b.com" sorts after "A.com". A null host on either side
        // throws NullPointerException.
        return host.compareToIgnoreCase(other.host);
    }

    @Override
    public String toString() {
        return "VodProvider{host=" + host + ", packageName=" + packageName + "}";
    }
}
