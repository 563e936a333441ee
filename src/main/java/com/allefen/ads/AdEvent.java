/*
 * Describes one scripted step for a mock interstitial. apply writes the step's outcome into the
 * AdParams that AdController reads pcr and value from.
 */
package com.allefen.ads;

import com.allefen.util.AdParams;

/**
 * One queued outcome for MockInterstitialAdController: the state and value the controller must be
 * in when the event is taken, the priority it must have (-1: any), whether the load or show
 * succeeds, and the load time, value and pcr the ad then has.
 */
public class AdEvent {

    public final MockInterstitialAdController.State expected;
    public final Object expectedValue;
    public final int priority;
    public final boolean success;
    private final long loadTime;
    private final Float value;
    private final float pcr;

    public AdEvent(MockInterstitialAdController.State expected, Object expectedValue, int priority, boolean success,
                   long loadTime, Float value, float pcr) {
        this.expected = expected;
        this.expectedValue = expectedValue;
        this.priority = priority;
        this.success = success;
        this.loadTime = loadTime;
        // May be null; apply writes it as is.
        this.value = value;
        this.pcr = pcr;
    }

    /**
     * Overwrites all three values, so each applied event replaces what an earlier one set.
     */
    public void apply(AdParams params) {
        params.setLoadTime(loadTime);
        params.setValue(value);
        params.setPcr(pcr);
    }
}
