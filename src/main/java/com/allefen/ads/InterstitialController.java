/*
 * Adds what a full-screen ad needs to AdController: the source it opens from, a listener for its
 * progress, and the waterfall action handed on with it. One constructor takes a priority and a
 * default provider. The other takes a slot's settings and a name but no provider. Both run init,
 * so the context id is in events before render sets it.
 */
package com.allefen.ads;

import android.content.Context;
import android.os.Bundle;

import com.allefen.ad.AdDetails;
import com.allefen.ad.AdProvider;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.util.TaskRunner;

/**
 * A full-screen ad: where it is shown from, and the listener that hears when it is loaded, asked
 * for and displayed.
 */
public abstract class InterstitialController extends AdController {

    /**
     * Hears of an interstitial's progress.
     */
    public interface InterstitialCallback {
        void onAdLoaded(InterstitialController controller);

        void onAdDisplayed(InterstitialSource source, float pcr, int duration, Bundle extras, String contextId,
                           InterstitialController controller);

        void onShowRequested(InterstitialController controller);
    }

    protected InterstitialSource source;
    protected InterstitialCallback listener;
    protected Bundle extras;
    protected String contextId;
    protected AdUtil.WaterFallAction waterfallAction;

    public InterstitialController(Context context, int priority, InterstitialSource source, AdProvider defaultProvider,
                                  AdController.Kind kind, String pageId, int adWidth, int adHeight, int index,
                                  String placementId, TaskRunner.TaskCallback<Integer> callback,
                                  InterstitialCallback listener, String contextId,
                                  AdUtil.WaterFallAction waterfallAction, String adUnit) {
        // No ad name is given here; the priority and provider come from the caller.
        super(context, priority, null, defaultProvider, kind, adUnit, index, placementId, callback);
        init(source, pageId, listener, contextId, waterfallAction);
        // Set after the super constructor, which leaves both at 0.
        this.adWidth = adWidth;
        this.adHeight = adHeight;
    }

    public InterstitialController(Context context, String adCategory, InterstitialSource source, AdDetails adDetails,
                                  AdController.Kind kind, String placementId, String name, Bundle extras, int index,
                                  String pageId, TaskRunner.TaskCallback<Integer> callback,
                                  InterstitialCallback listener, String contextId,
                                  AdUtil.WaterFallAction waterfallAction, String adUnit) {
        // Priority 0 and no provider, so provider id and name go out as null, and the source name
        // stays null until trackMediation.
        super(context, 0, name, null, kind, adUnit, index, placementId, callback);
        init(source, pageId, listener, contextId, waterfallAction);
        // Replaces the kind's name that the super constructor set.
        this.adCategory = adCategory;
        this.adDetails = adDetails;
        this.extras = extras;
        // Null when there are no settings.
        this.adType = adDetails == null ? null : adDetails.getDisplayType();
    }

    private void init(InterstitialSource source, String pageId, InterstitialCallback listener, String contextId,
                      AdUtil.WaterFallAction waterfallAction) {
        this.source = source;
        this.pageId = pageId;
        this.listener = listener;
        this.contextId = contextId;
        // Set in both fields: AdController's events read adContextId, and this class keeps
        // contextId.
        this.adContextId = contextId;
        this.waterfallAction = waterfallAction;
    }

    /**
     * Asks for the ad to be shown; the listener hears of the request.
     */
    public void show(InterstitialSource source, String contextId) {
        // With no listener, the request goes nowhere.
        if (listener != null) {
            listener.onShowRequested(this);
        }
    }
}
