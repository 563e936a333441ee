/*
 * Wraps a Google Mobile Ads AdView as a banner controller. The constructor builds the view and
 * sizes it from a "width,height" string, and load() requests an ad. render() posts the view into a
 * container through TaskRunner and queues a delayed visibility check. Listener callbacks send
 * KinesisEvents, apply AdUtil wait times and report to the TaskCallback. The paused flag,
 * adContainer and impressionReported are shared by the lifecycle methods and checkVisibility, and
 * a check can only report after render has stored a container.
 */
package com.allefen.ads;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.allefen.ad.AdDetails;
import com.allefen.ad.AdProvider;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;

import java.util.List;

public class AdMobBannerController extends AdController {

    private static final String TAG = "com.allefen.ads.AdMobBannerController";

    /**
     * Set only by render; until then it is null, so checkVisibility returns early and listener
     * events carry a null ad unit.
     */
    private ViewGroup adContainer;
    private String contextId;
    private String appId;

    private AdView adView;
    /**
     * Taken from adDetails when present, otherwise from the provider, and parsed only when it
     * contains a comma.
     */
    private String adSize;
    private List<Integer> peelSegments;
    /**
     * Set by onPause and cleared by onResume; while it is true, a queued checkVisibility only logs
     * and returns.
     */
    private boolean paused = false;
    /**
     * Once true, checkImpression schedules no more checks and checkVisibility reports no more, so
     * only one impression event is sent.
     */
    private boolean impressionReported = false;

    public AdMobBannerController(Context context, int priority, String adId, AdProvider adProvider,
                                     AdController.Kind kind, String adUnit, AdDetails adDetails,
                                     int index, String placementId, TaskRunner.TaskCallback<Integer> callback) {
        super(context, priority, adId, adProvider, kind, adUnit, index, placementId, callback);
        this.adDetails = adDetails;
        Logger.debug(TAG, "AdMobBannerController");
        MobileAds.initialize(context, appId);
        adView = new AdView(context);
        adView.setAdUnitId(adUnit);
        // When adDetails is null, peelSegments stays null and the provider's size is used instead.
        if (null != adDetails) {
            adSize = adDetails.getSize();
            peelSegments = adDetails.getPeelSegments();
        } else {
            adSize = adProvider.getSize();
        }
        // size is given as "width,height"
        if (null != adSize && adSize.contains(",")) {
            // Example: "320,50" splits into ["320","50"], giving width 320, height 50 and a 320x50
            // AdSize. A third part such as "320,50,x" is ignored. A non-numeric part throws
            // NumberFormatException, which is logged, and the view gets no size here.
            try {
                int adHeight = Integer.parseInt(adSize.split(",")[1]);
                int adWidth = Integer.parseInt(adSize.split(",")[0]);
                AdSize bannerSize = new AdSize(adWidth, adHeight);
                adView.setAdSize(bannerSize);
                Logger.debug(TAG, " xxx setting premium ad size: " + adWidth + "x" + adHeight);
            } catch (Exception e) {
                Logger.error(TAG, TAG, e);
            }
        }
    }

    @Override
    public void load() {
        super.load();
        Logger.debug(TAG, "loadAd");
        // A fresh default request with no extra targeting is built on each load call.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(adListener);
    }

    @Override
    public void onPause() {
        // The flag is set before the view pauses, so any check already queued by checkImpression
        // sees it and reports nothing.
        paused = true;
        if (null != adView) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        paused = false;
        if (null != adView) {
            // The check is queued again on resume because a check that ran while paused was
            // dropped and not rescheduled.
            adView.resume();
            checkImpression();
        }
    }

    @Override
    public void render(final ViewGroup adContainer, final String pageName, final String contextId, final int adWidth, final int adHeight) {
        super.render(adContainer, pageName, contextId, adWidth, adHeight);
        Logger.debug(TAG, "renderAdView");
        this.adContainer = adContainer;
        this.contextId = contextId;
        // The tag goes on the container right away, while attaching the view happens later on the
        // task runner.
        adContainer.setTag("ad_placeholder");
        if (null != adView) {
            // Attaching is posted to TaskRunner, and checkImpression then posts its own check 1000
            // ms later.
            TaskRunner.post(TAG, "render " + TAG + " ad view", () -> attachAdView(adContainer, pageName, contextId, adWidth, adHeight));
            checkImpression();
        } else {
            Logger.debug(TAG, "renderAdView, adView is null, no ad is rendered");
        }
    }

    private void attachAdView(ViewGroup adContainer, String pageName, String contextId, int adWidth, int adHeight) {
        // remove previously adview
        ViewParent vp = adView.getParent();
        if (null != vp) {
            ((ViewGroup) vp).removeView(adView);
        }
        // The container's earlier children are cleared, so after addView the ad view is its only
        // child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adView.setVisibility(View.VISIBLE);
        // Event 231 is sent on every attach, with the page name as ad unit and the contextId
        // passed to render.
        new KinesisEvent()
                .setEventId(231)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPlacementId(placementId)
                .setSourceName(networkName)
                .setAdUnit(pageName)
                .setContextId(contextId)
                .setAdWidth(adWidth)
                .setAdHeight(adHeight)
                .setAdType(adType)
                .setPageId(pageId)
                .send();
    }

    private void checkImpression() {
        // check container visibility
        if (!impressionReported) {
            Logger.debug(TAG, "\n\nimpression not reported yet");
            // Each call posts a separate check, so repeated calls can queue several.
            // impressionReported still lets only the first visible check send.
            TaskRunner.postDelayed(TAG, "check ad container visibility", this::checkVisibility, 1000);
        } else {
            Logger.debug(TAG, "\n\nimpression already reported");
        }
    }

    /**
     * Reports only when no impression is reported yet, not paused, the container exists with at least one child, adView exists,
     * and part of the container is on screen. A failed check is not rescheduled; the next one
     * comes from onResume, render or onAdImpression.
     */
    private void checkVisibility() {
        if (paused) {
            Logger.debug(TAG, "\n\nad is already paused");
        } else {
            Logger.debug(TAG, "\n\nad not paused");
            // if we are here, ad is not paused
            if (null == adContainer || adContainer.getChildCount() == 0 || null == adView) {
                Logger.debug(TAG, "\n\nad container null or ad container child count is 0 or ad view is null");
                return;
            }

            Rect rect = new Rect();
            // getGlobalVisibleRect returns true when any part of the container is on screen. It
            // fills rect with that part in global coordinates, but only the boolean is used here.
            boolean isVisible = adContainer.getGlobalVisibleRect(rect);
            Logger.debug(TAG, "\n\nad container visible? " + isVisible);
            // The flag is set before the event is built, so checks queued later return without
            // sending.
            if (isVisible && !impressionReported) {
                impressionReported = true;
                // if we are here, ad container is not null and has at least one child view and ad is visible
                new KinesisEvent()
                        .setEventId(227)
                        .setAdCategory(adCategory)
                        .setProviderId(getProviderId())
                        .setProviderName(getProviderName())
                        .setPlacementId(placementId)
                        .setSourceName(networkName)
                        .setAdUnit(contextId)
                        .setContextId(adContextId)
                        .setAdWidth(adWidth)
                        .setAdHeight(adHeight)
                        .setAdType(adType)
                        .setPageId(pageId)
                        .send();
            }
        }
    }

    /**
     * AdView callbacks land here once load() has set this listener. Every event uses the contextId
     * stored by render as its ad unit and adContextId as its context id.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            new KinesisEvent()
                    .setEventId(224)
                    .setAdCategory(adCategory)
                    .setProviderId(getProviderId())
                    .setProviderName(getProviderName())
                    .setPlacementId(placementId)
                    .setSourceName(networkName)
                    .setAdUnit(contextId)
                    .setContextId(adContextId)
                    .setAdWidth(adWidth)
                    .setAdHeight(adHeight)
                    .setAdType(adType)
                    .setPageId(pageId)
                    .send();
        }

        @Override
        public void onAdClosed() {
            new KinesisEvent()
                    .setEventId(225)
                    .setAdCategory(adCategory)
                    .setProviderId(getProviderId())
                    .setProviderName(getProviderName())
                    .setPlacementId(placementId)
                    .setSourceName(networkName)
                    .setAdUnit(contextId)
                    .setContextId(adContextId)
                    .setAdWidth(adWidth)
                    .setAdHeight(adHeight)
                    .setAdType(adType)
                    .setPageId(pageId)
                    .send();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String errorReason;
            // The four known AdRequest codes become readable text; any other code becomes text
            // such as "errorCode=7".
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
                default:
                    errorReason = "errorCode=" + String.valueOf(errorCode);
            }
            new KinesisEvent()
                    .setEventId(223)
                    .setAdCategory(adCategory)
                    .setProviderId(getProviderId())
                    .setProviderName(getProviderName())
                    .setPlacementId(placementId)
                    .setSourceName(networkName)
                    .setAdUnit(contextId)
                    .setContextId(adContextId)
                    .setAdWidth(adWidth)
                    .setFailureReason(errorReason)
                    .setAdHeight(adHeight)
                    .setAdType(adType)
                    .setPageId(pageId)
                    .send();
            // The no-fill wait time is applied before the callback hears of the failure.
            AdUtil.applyWaitTime(adDetails, "wait_on_no_fill_");
            Logger.debug(TAG, "onAdFailedToLoad. error code:" + errorReason);
            if(callback != null) {
                // Failure is reported as false with value 0, tagged with the priority and
                // placement.
                callback.execute(false, 0, "AdMobBannerController - onAdLoadComplete index : " + getPriority() + ", placement" + placementId);
            }
        }

        @Override
        public void onAdImpression() {
            // An SDK impression only queues a visibility check, and the event is sent only if
            // checkVisibility finds the container on screen.
            checkImpression();
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            Logger.debug(TAG, "onAdLoaded");
            new KinesisEvent()
                    .setEventId(222)
                    .setAdCategory(adCategory)
                    .setProviderId(getProviderId())
                    .setProviderName(getProviderName())
                    .setPlacementId(placementId)
                    .setSourceName(networkName)
                    .setAdUnit(contextId)
                    .setContextId(adContextId)
                    .setAdWidth(adWidth)
                    .setAdHeight(adHeight)
                    .setAdType(adType)
                    .setPageId(pageId)
                    .send();
            // The fill wait time is applied and the AdManager singleton is told of the load before
            // the callback receives true.
            AdUtil.applyWaitTime(adDetails, "wait_on_fill_");
            AdManager.getInstance().onAdLoaded(AdMobBannerController.this);
            if(callback != null) {
                callback.execute(true, 0, "AdMobBannerController - onAdFailedToLoadOnComplete, index : " + getPriority() + ", placement" + placementId);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

    };
}
