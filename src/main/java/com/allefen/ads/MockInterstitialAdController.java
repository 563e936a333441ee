/*
 * Stands in for an interstitial controller in tests. load() and show() set a State, send a
 * KinesisEvent and then consume the next AdEvent from the queue passed to the constructor.
 * processNextEvent checks that event's expected state, value and priority against this controller
 * and applies the event to adParams. It then plays a fill or no-fill for LOADING, or a shown or
 * not-shown result for SHOWING. Each load() and each show() of a loaded ad consumes exactly one
 * queued event, so a test must queue one event per such call, in order.
 */
package com.allefen.ads;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdRequest;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.util.AppHelper;
import com.allefen.util.DialogUtils;
import com.allefen.util.Logger;

import java.util.Queue;

/**
 * This class is a mock of {@link InterstitialController} and is meant to be used
 * in test framework. It contains a queue of events which provides 3rd party API input
 * and expected state/method invocations.
 *
 */
public class MockInterstitialAdController extends InterstitialController {
    private static final String TAG = MockInterstitialAdController.class.getName();

    /**
     * The state captures the state of the ad controller.
     */
    public enum State {
        NONE,
        CREATED,
        LOADING,
        FILLED,
        NOT_FILLED,
        SHOWING,
        SHOWN,
        NOT_YET_SHOWN,
        CLICKED,
        CLOSED
    }

    /**
     * Starts at NONE; load and show set LOADING or SHOWING, and the result handlers move it on
     * from there.
     */
    private State state = State.NONE;
    /**
     * Owned by the test; processNextEvent polls it once per load or successful show.
     */
    private Queue<AdEvent> pendingEvents;

    public MockInterstitialAdController(InterstitialController adController, Queue<AdEvent> pendingEvents) {
        // The base controller is built from the given controller's fields, with the last three
        // arguments null; the given controller itself is not kept.
        super(adController.context, adController.adCategory, adController.source,
                adController.adDetails, adController.kind,
                adController.placementId, adController.name, adController.extras, adController.index,
                adController.pageId, adController.callback, adController.listener, null, null, null);
        this.pendingEvents = pendingEvents;
    }

    public boolean isLoaded() {
        // Set true only by onLoadSuccess for a non-fill-only placement, and cleared by load and by
        // show of a loaded ad.
        return loaded;
    }

    @Override
    public void load() {
        // processNextEvent dispatches on the state, so the queued event must expect LOADING here.
        state = State.LOADING;
        new KinesisEvent()
                .setEventId(226)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPlacementId(placementId)
                .setAdUnit(adUnit)
                .setOpenAction(source.getOpenAction())
                .setAdType(adType)
                .setPageId(pageId)
                .setPriority(getPriority())
                .setSessionId(getSessionId())
                .send();
        // Cleared before the event is processed, so a failed or fill-only load leaves it false.
        loaded = false;
        processNextEvent();
    }

    @Override
    public void show(InterstitialSource source, String contextId) {
        state = State.SHOWING;
        this.source = source;
        this.contextId = contextId;
        Logger.debug(TAG, "show ad is called on method " + source.getName());
        // When not loaded, nothing is taken from the queue and state stays SHOWING; only the
        // listener hears of the request.
        if(!isLoaded()) {
            Logger.debug(TAG, "interstitial NOT loaded yet");
        } else {
            new KinesisEvent()
                    .setEventId(232)
                    .setAdCategory(adCategory)
                    .setProviderId(getProviderId())
                    .setProviderName(getProviderName())
                    .setPlacementId(placementId)
                    .setAdUnit(adUnit)
                    .setOpenAction(source.getOpenAction())
                    .setAdType(adType)
                    .setPriority(getPriority())
                    .setSessionId(getSessionId())
                    .send();
            // Cleared before the queued event chooses between onShown and handleNotDisplayed, so
            // either way another show needs a new load.
            loaded = false;
            processNextEvent();
        }

        // The listener hears of every show request, loaded or not, after any result has already
        // been handled.
        if (listener != null) {
            listener.onShowRequested(this);
        }
    }

    @Override
    public void onFocusChanged(boolean isPrimaryContext) {
    }

    @Override
    public void onVisibilityChanged(boolean activityIsVisible) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    private void onLoadSuccess() {
        new KinesisEvent()
                .setEventId(222)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPlacementId(placementId)
                .setAdUnit(adUnit)
                .setAdType(adType)
                .setSourceName(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                .setPageId(pageId)
                .setPriority(getPriority())
                .setSessionId(getSessionId())
                .send();

        String msg;
        // A fill-only placement sets NOT_FILLED and leaves loaded false, yet the callback still
        // receives true.
        if (!isFillOnly()) {
            state = State.FILLED;
            loaded = true;
            msg = "load success";
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_LOADED"));
            setLoadTime(adParams.getLoadTime());
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        } else {
            state = State.NOT_FILLED;
            msg = "fillOnly Placement";
        }

        if (callback != null) {
            callback.execute(true, null, source + " DFP interstitial - " + placementId + ", msg - " + msg);
        }
    }

    private void onLoadFailure(int errorCode) {
        state = State.NOT_FILLED;
        String reason;
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                reason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                reason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                reason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                reason = "No fill";
                break;
            default:
                // Any code outside the four known AdRequest codes gives "Unknown";
                // processNextEvent only ever passes ERROR_CODE_NO_FILL.
                reason = "Unknown";
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_FAILED"));
        AdUtil.applyWaitTime(adDetails, "wait_on_no_fill_");

        new KinesisEvent()
                .setEventId(223)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPlacementId(placementId)
                .setAdUnit(adUnit)
                .setAdType(adType)
                .setFailureReason(reason)
                .setPageId(pageId)
                .setPriority(getPriority())
                .setSessionId(getSessionId())
                .send();

        if (callback != null) {
            callback.execute(false, null, source + " DFP interstitial onAdNotFilled - " + placementId +
                    ", error code: " + errorCode + " -- reason: " + reason);
        }
    }

    private void onShown() {
        state = State.SHOWN;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_INTERSTITIAL_AD_DISPLAYED").putExtra("source", source.getContextId()));
        recordDisplayTime();
        if (adDetails != null) {
            // Display tracking needs adDetails; without it only the event and listener report the
            // display.
            trackDisplay(adDetails.getDisplayType(), DialogUtils.getScreenWidth(context), DialogUtils.getScreenHeight(context));
        }
        float pcr = getPcr();
        new KinesisEvent()
                .setEventId(227)
                .setAdCategory(adCategory)
                .setProviderId(getProviderId())
                .setProviderName(getProviderName())
                .setPcr(pcr)
                .setPlacementId(placementId)
                .setAdUnit(adUnit)
                .setOpenAction(source.getOpenAction())
                .setAdType(adType)
                .setDuration(0)
                .setPageId(pageId)
                .setPriority(getPriority())
                .setSessionId(getSessionId())
                .send();
        if (listener != null) {
            listener.onAdDisplayed(source, pcr, 0, extras, contextId, this);
        }
    }

    private void handleNotDisplayed() {
        state = State.NOT_YET_SHOWN;
        Logger.debug(TAG, "Unit test: something is preventing ad display");
    }

    private void processNextEvent() {
        // poll returns null on an empty queue, and reading curr.expected then throws
        // NullPointerException, so a test needs one queued event per call.
        AdEvent curr = pendingEvents.poll();
        // These checks run before apply, so they compare against the state set by load or show and
        // the value before this event changes adParams.
        assertEqual(curr.expected, state);
        assertEqual(curr.expectedValue, getCurrentValue());
        // A priority of -1 in the event skips the priority check.
        if (curr.priority != -1) {
            assertEqual(curr.priority, getPriority());
        }
        // The event changes adParams before the handlers run, so onLoadSuccess reads the load time
        // as set by this event.
        curr.apply(adParams);

        switch (state) {
            case LOADING:
                if(curr.success) {
                    onLoadSuccess();
                } else {
                    onLoadFailure(AdRequest.ERROR_CODE_NO_FILL);
                }
                break;
            case SHOWING:
                if (curr.success) {
                    onShown();
                } else {
                    handleNotDisplayed();
                }
                break;
            default:
                Logger.debug(TAG, "Unit test: unknown state = " + state.name());
                break;
        }
    }

    /**
     * A null expected value requires a null actual value, or NullPointerException is thrown.
     * Otherwise a mismatch throws IllegalArgumentException; for example, expected LOADING with
     * actual SHOWING gives "actual not same as expected: LOADING, SHOWING".
     */
    private static void assertEqual(Object expected, Object actual) {
        if(expected == null) {
            if (actual != null) {
                throw new NullPointerException();
            }
        } else {
            if (!expected.equals(actual)) {
                throw new IllegalArgumentException("actual not same as expected: " + expected + ", " + actual);
            }
        }
    }
}
