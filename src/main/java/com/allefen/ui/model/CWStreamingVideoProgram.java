/*
 * A mutable holder filled through setters. AppHelper.addStreamingProgram sets the airing, provider
 * and deep link, and stores whole arrays of these in configuration.
 */
package com.allefen.ui.model;

import com.allefen.content.model.ProgramAiring;

/**
 * A program launched in a streaming app, as the continue-watching list keeps it.
 */
public class CWStreamingVideoProgram {

    private ProgramAiring airing;
    private String providerName;
    /**
     * The deep link identifies an entry: adding a program removes older entries with the same
     * link, which is why it is the one value read back.
     */
    private String deepLink;
    private String ribbonTitle;
    private String ribbonId;
    private String appDownloadLink;

    public void setAiring(ProgramAiring airing) {
        this.airing = airing;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setRibbonTitle(String ribbonTitle) {
        this.ribbonTitle = ribbonTitle;
    }

    public void setRibbonId(String ribbonId) {
        this.ribbonId = ribbonId;
    }

    public void setAppDownloadLink(String appDownloadLink) {
        this.appDownloadLink = appDownloadLink;
    }
}
