/*
 * A single shared holder, created lazily by getInstance, that the ad controller reports to.
 * onAdLoaded records the loaded interstitial as ready and onAdDisplayed clears it, so getReadyAd
 * tells whether one can be shown now. A screen sets the container for full-screen ads and the ad
 * code reads it back; it is kept as given.
 */
package com.allefen.ui.helper;

import android.os.Bundle;
import android.view.ViewGroup;

import com.allefen.ads.InterstitialController;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.util.Logger;

/**
 * Keeps the interstitial that is ready to show and the container that full-screen ads play in.
 */
public class AdManagerInterstitial implements InterstitialController.InterstitialCallback {

    private static final String TAG = "com.allefen.ui.helper.AdManagerInterstitial";
    private static AdManagerInterstitial instance;

    private ViewGroup adContainer;
    private InterstitialController readyAd;

    /**
     * The method is synchronized, so two threads calling it first at the same time still get one
     * instance.
     */
    public static synchronized AdManagerInterstitial getInstance() {
        if (instance == null) {
            instance = new AdManagerInterstitial();
        }
        return instance;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    /**
     * The interstitial that has loaded and is not shown yet, or null.
     */
    public InterstitialController getReadyAd() {
        return readyAd;
    }

    @Override
    public void onAdLoaded(InterstitialController controller) {
        readyAd = controller;
    }

    @Override
    public void onAdDisplayed(InterstitialSource source, float pcr, int duration, Bundle extras, String contextId,
                              InterstitialController controller) {
        Logger.debug(TAG, "displayed from " + source + " after " + duration + " ms, context " + contextId);
        // It clears only when the shown ad is the one held, so an ad that loaded since then stays
        // ready.
        if (readyAd == controller) {
            readyAd = null;
        }
    }

    @Override
    public void onShowRequested(InterstitialController controller) {
        // It only logs, noting whether the requested ad is the one held as ready.
        Logger.debug(TAG, "show requested, ready: " + (readyAd == controller));
    }
}
