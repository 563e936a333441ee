/*
 * Tracks one ad through load, display, click, close and failure, and sends an analytics event for
 * each step. Every event is built fresh from the controller's current fields, so anything set
 * before sending shows up in it, such as the network from trackMediation or the context from
 * render. onLoadStarted sets the start time that recordDisplayTime measures from. markLoaded sets
 * the loaded flag and markShown clears it.
 */
package com.allefen.ads;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.allefen.ad.AdDetails;
import com.allefen.ad.AdProvider;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.util.AdParams;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;

import java.util.UUID;

/**
 * One ad of one network: what it is and where it goes, its progress, and the analytics events of
 * its load, display, clicks, closing and failures.
 */
public abstract class AdController {

    private static final String TAG = "com.allefen.ads.AdController";

    /**
     * The kinds of ads.
     */
    public enum Kind {
        BANNER,
        INTERSTITIAL
    }

    protected Context context;
    protected String adCategory;
    protected AdDetails adDetails;
    protected AdProvider adProvider;
    protected Kind kind;
    protected String name;
    protected String placementId;
    protected String pageId;
    protected String adUnit;
    protected String adType;
    protected String networkName;
    protected String adContextId;
    protected int adWidth;
    protected int adHeight;
    protected int index;
    protected int priority;
    protected TaskRunner.TaskCallback<Integer> callback;
    protected AdParams adParams = new AdParams();
    protected boolean loaded;

    /**
     * Made once per controller, so all events of one ad share it and two controllers get different
     * random ids.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * Stays 0 until onLoadStarted runs; elapsedRealtime keeps counting through deep sleep.
     */
    private long loadStartTime;
    /**
     * markLoaded sends this, so setLoadTime must come first; if it is never set, the event carries
     * 0.
     */
    private long loadTime;

    public AdController(Context context, int priority, String adId, AdProvider adProvider, Kind kind, String adUnit,
                        int index, String placementId, TaskRunner.TaskCallback<Integer> callback) {
        this.context = context;
        this.priority = priority;
        this.name = adId;
        this.adProvider = adProvider;
        this.kind = kind;
        // A null kind leaves the category null; InterstitialController's second constructor
        // overwrites it.
        this.adCategory = kind == null ? null : kind.name();
        this.adUnit = adUnit;
        this.index = index;
        this.placementId = placementId;
        this.callback = callback;
        // Starts as the provider's name, or null with no provider, and trackMediation replaces it.
        this.networkName = getProviderName();
    }

    public String getProviderId() {
        return adProvider == null ? null : adProvider.getId();
    }

    public String getProviderName() {
        return adProvider == null ? null : adProvider.getName();
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Names this ad in each of its events.
     */
    public String getSessionId() {
        return sessionId;
    }

    public float getPcr() {
        return adParams.getPcr();
    }

    public Object getCurrentValue() {
        return adParams.getValue();
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    /**
     * The time from the start of the load to the display, in ms.
     */
    public long recordDisplayTime() {
        // Example: the load started at 10000 ms and this runs at 12500 ms, giving 2500; a load
        // that never started gives 0.
        return loadStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - loadStartTime;
    }

    public void trackDisplay(String displayType, int screenWidth, int screenHeight) {
        Logger.debug(TAG, "display " + displayType + " on " + screenWidth + "x" + screenHeight + ", placement " + placementId);
    }

    /**
     * Keeps the network that served the ad; mediationType is null when it served directly.
     */
    public void trackMediation(String network, String mediationType) {
        Logger.debug(TAG, "served by " + network + ", mediation " + mediationType + ", placement " + placementId);
        // Later events send this as their source name, while the provider name stays that of
        // adProvider.
        this.networkName = network;
    }

    public boolean isFillOnly() {
        // False when the slot has no settings.
        return adDetails != null && adDetails.isFillOnly();
    }

    /**
     * Starts a load: the request event 226.
     */
    public void load() {
        onLoadStarted();
    }

    public void onLoadStarted() {
        // Set before the event is sent, so the timing includes the request itself.
        loadStartTime = SystemClock.elapsedRealtime();
        event(226).send();
    }

    public void markLoaded() {
        loaded = true;
        event(222).setLoadTime(loadTime).send();
    }

    public void markShown() {
        // A shown ad counts as used, so it is no longer loaded.
        loaded = false;
        event(227).send();
    }

    public void markClosed() {
        event(225).send();
    }

    public void markClicked() {
        event(224).send();
    }

    public void reportFailure(String reason) {
        event(223).setFailureReason(reason).send();
    }

    /**
     * Fills each event with the fields every event shares; callers add the values that belong to
     * one event, such as load time or failure reason, before send.
     */
    private KinesisEvent event(int eventId) {
        return new KinesisEvent()
                .setEventId(eventId)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPlacementId(placementId)
                .setSourceName(networkName)
                .setAdUnit(adUnit)
                .setContextId(adContextId)
                .setAdType(adType)
                .setPageId(pageId)
                .setPriority(getPriority())
                .setSessionId(getSessionId());
    }

    /**
     * Shows the ad in the container, at the size given for this context.
     */
    public void render(ViewGroup adContainer, String pageName, String contextId, int adWidth, int adHeight) {
        // Only records the context and size here; the context becomes the context id of later
        // events.
        this.adContextId = contextId;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    /**
     * The lifecycle hooks below do nothing here; subclasses may override them.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onFocusChanged(boolean isPrimaryContext) {
    }

    public void onVisibilityChanged(boolean activityIsVisible) {
    }
}
