/*
 * Drives a Google Mobile Ads InterstitialAd. load() creates an instance and starts one request,
 * and show() posts showAd to the task runner. Listener callbacks broadcast local intents and
 * update the base controller through markLoaded, markClosed, markClicked and reportFailure.
 * adIsLoading is set when a request starts and cleared by onAdLoaded and onAdFailedToLoad, which
 * together with isLoaded keeps load() from starting a second request. getAdNetwork inspects the
 * mediation adapter name and sets mediationType, which onAdOpened then passes to trackMediation.
 */
package com.allefen.ads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.allefen.ad.AdProvider;
import com.allefen.ad.AdProviderType;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;

/**
 * AdMob interstitial controller.
 */
public class AdMobInterstitialController extends InterstitialController {

    private static final String TAG = "com.allefen.ads.AdMobInterstitialController";
    /**
     * This instance's own: getAdNetwork writes it and onAdOpened reads it.
     */
    private String mediationType;
    private InterstitialAd interstitialAd;
    /**
     * True from the moment loadAd is called until onAdLoaded or onAdFailedToLoad clears it.
     */
    private boolean adIsLoading;
    /**
     * Set when a non-fill-only ad loads and cleared once showAd has shown it.
     */
    protected boolean ready;

    public AdMobInterstitialController(Context context, int priority, InterstitialSource source,
                                      AdProvider defaultProvider, AdController.Kind kind, String pageId,
                                      int adWidth, int adHeight, int index, String placementId,
                                      TaskRunner.TaskCallback<Integer> callback, InterstitialController.InterstitialCallback listener,
                                      final String contextId, AdUtil.WaterFallAction waterfallAction, String adUnit) {
        super(context, priority, source, defaultProvider, kind, pageId, adWidth, adHeight, index, placementId, callback,
                listener, contextId, waterfallAction, adUnit);
    }



    @Override
    public void load() {
        // With no context, no InterstitialAd can be created, so load does nothing.
        if (context == null) {
            Logger.error(TAG, "context is null");
            return;
        }
        // A pending request or a loaded ad keeps its instance, so show() displays that ad.
        // Otherwise a new instance is made for the request below.
        if (adIsLoading || null != interstitialAd && interstitialAd.isLoaded()) {
            return;
        }
        // An earlier instance that is neither loading nor loaded is replaced here, for example one
        // that has already been shown.
        interstitialAd = new InterstitialAd(context);

        if (TextUtils.isEmpty(placementId)) {
            Logger.error(TAG, "loadAd() ##################### placementId is EMPTY EMPTYEMPTYEMPTY !!!!!!!!!");
            return;
        } else {
            Logger.debug(TAG, "loadAd placementId=" + placementId);
            interstitialAd.setAdUnitId(placementId);
            interstitialAd.setAdListener(adListener);
            Logger.debug(TAG, "loadAd() got in, interstitialAd is null?:" + (interstitialAd == null));
            // Only this branch sets adIsLoading and calls onLoadStarted, so a request counts as
            // started only once the listener and unit id are in place.
            if (!adIsLoading && null != interstitialAd && !interstitialAd.isLoaded()) {
                adIsLoading = true;
                Logger.debug(TAG, "loadAd() , adIsLoading=" + adIsLoading);
                AdRequest interstitialRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialRequest);
                onLoadStarted();
            }
        }
    }

    @Override
    public void show(InterstitialSource interstitialSource, String contextId) {
        super.show(interstitialSource, contextId);
        // The source and contextId stored here are what onAdOpened later passes to the listener.
        source = interstitialSource;
        this.contextId = contextId;
        Logger.debug(TAG, "show ad is called on method " + source.name());
        // showAd runs on the task runner. If the ad is not loaded it only logs a warning, and
        // nothing retries the show.
        TaskRunner.post(TAG, "show dfp interstitial", () -> showAd());
    }

    private void showAd() {
        if(null != interstitialAd) {
            if(!interstitialAd.isLoaded()) {
                Logger.warn(TAG, "ADMOB interstitial NOT loaded yet");
            } else {
                interstitialAd.show();
                markShown();
                ready = false;
            }

        }
    }

    AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            // The closed broadcast goes out before markClosed updates the base controller.
            LocalBroadcastManager.getInstance(AdMobInterstitialController.this.context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_CLOSED"));
            markClosed();
        }

        @Override
        public void onAdLoaded() {
            // Cleared on every successful load, whether or not the placement is fill-only.
            adIsLoading = false;
            String msg;
            Logger.debug(TAG, "onAdLoadSucceeded");
            // a fill-only placement only reports whether it loaded
            if (!isFillOnly()) {
                ready = true;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_LOADED"));
                // The load time is read from adParams when the fill arrives.
                setLoadTime(adParams.getLoadTime());
                if (null != listener) {
                    listener.onAdLoaded(AdMobInterstitialController.this);
                }
                msg = "load success";
                markLoaded();
            } else {
                msg = "fillOnly Placement";
            }
            if (null != callback) {
                // The callback receives true in both branches; only the message tells a fill-only
                // load apart.
                callback.execute(true, null, " Admob interstitial - " + placementId + ", " + msg);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.debug(TAG, "loadAd, onAdOpened, placementId=" + placementId + ", priority=" + getPriority());
            Intent displayed = new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED");
            LocalBroadcastManager.getInstance(AdMobInterstitialController.this.context).sendBroadcast(displayed);
            // The session duration comes back as a long and is narrowed to int for the listener.
            long sessionDuration = recordDisplayTime();
            if(null != listener) {
                listener.onAdDisplayed(source, getPcr(), (int)sessionDuration, extras, contextId, AdMobInterstitialController.this);
            }
            // Java evaluates arguments left to right, so getAdNetwork runs, and may set
            // mediationType, before mediationType is read as the second argument.
            trackMediation(getAdNetwork(), mediationType);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Logger.debug(TAG, "loadAd, onAdFailedToLoad, errorCode:" + errorCode);
            String sError;
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    sError = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    sError = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    sError = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    sError = "No fill";
                    break;
                default:
                    sError = "errorCode=" + String.valueOf(errorCode);
            }
            // Cleared before the failure is broadcast, so a listener that calls load() again can
            // start a new request.
            adIsLoading = false;
            Logger.debug(TAG, "onAdNotAvailable. Reason:" + sError);
            Intent failed = new Intent("ACTION_INTERSTITIAL_AD_FAILED");
            LocalBroadcastManager.getInstance(AdMobInterstitialController.this.context).sendBroadcast(failed);
            AdUtil.applyWaitTime(adDetails, "wait_on_no_fill_");
            // Order on failure: broadcast, no-fill wait time, reportFailure, then callback false
            // with the raw error code.
            reportFailure("AD_NOT_AVAILABLE");
            if(null != callback) {
                callback.execute(false, null, " ADMOB interstitial - " + placementId + ", loadAd, onAdFailedToLoad, errorCode:" + errorCode);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Logger.debug(TAG, "loadAd, onAdLeftApplication, placementId=" + placementId + ", priority=" + getPriority());
            // Leaving the application is recorded as a click.
            markClicked();
        }
    };

    /**
     * Needs interstitialAd to be set by load() first. A null adapter name clears mediationType. A
     * name without "ADMOB" keeps the provider name and leaves mediationType as this instance's
     * last call set it.
     */
    public String getAdNetwork() {
        String adapterClassName = interstitialAd.getMediationAdapterClassName();
        String adProvider = getProviderName();
        if (null != adapterClassName) {
            // an ADMOB adapter name marks a mediated interstitial
            if (adapterClassName.contains("ADMOB")) {
                // assume network provider is facebook
                adProvider = AdProviderType.FACEBOOK.toString();
                mediationType = "mediation";
            }
        } else {
            mediationType = null;
        }
        return adProvider;
    }
}
