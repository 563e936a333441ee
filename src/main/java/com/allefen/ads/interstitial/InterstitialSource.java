/*
 * Names the places an interstitial can open from; APP_START is the only one.
 */
package com.allefen.ads.interstitial;

/**
 * Where an interstitial is shown from: its name, the action that opens it and its analytics
 * context id.
 */
public enum InterstitialSource {
    /**
     * getName returns "app_start", not the constant name that name() returns.
     */
    APP_START("app_start", "app_open", 100);

    private final String name;
    private final String openAction;
    /**
     * An int, unlike the String context ids the controllers carry.
     */
    private final int contextId;

    InterstitialSource(String name, String openAction, int contextId) {
        this.name = name;
        this.openAction = openAction;
        this.contextId = contextId;
    }

    public String getName() {
        return name;
    }

    public String getOpenAction() {
        return openAction;
    }

    public int getContextId() {
        return contextId;
    }
}
