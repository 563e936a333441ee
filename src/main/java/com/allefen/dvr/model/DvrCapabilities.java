/*
 * Pairs the DVR service's numeric id for a provider with that provider's own id; both are set
 * once, at construction, and never change.
 */
package com.allefen.dvr.model;

/**
 * What the DVR service offers for a provider, under the service's id of that provider.
 */
public class DvrCapabilities {

    private final int id;
    private final String providerId;

    public DvrCapabilities(int id, String providerId) {
        this.id = id;
        this.providerId = providerId;
    }

    public int getId() {
        return id;
    }

    public String getProviderId() {
        return providerId;
    }
}
