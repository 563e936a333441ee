/*
 * Pauses the waterfall between steps for as long as a slot's settings say to wait after a fill or
 * a no-fill.
 */
package com.allefen.ads;

import com.allefen.ad.AdDetails;
import com.allefen.util.Logger;

import java.util.Map;

/**
 * Helpers of the ad waterfall.
 */
public class AdUtil {

    private static final String TAG = "com.allefen.ads.AdUtil";

    /**
     * What the waterfall does once a controller is done; handed on with the controller.
     */
    public interface WaterFallAction {
    }

    /**
     * Waits the time the slot's settings give under the prefix ("wait_on_fill_",
     * "wait_on_no_fill_") followed by "ms", before the waterfall goes on; no wait when none is set.
     */
    public static void applyWaitTime(AdDetails adDetails, String prefix) {
        Map<String, Long> waitTimes = adDetails == null ? null : adDetails.getWaitTimes();
        // Example: the prefix "wait_on_fill_" looks up "wait_on_fill_ms".
        Long waitMs = waitTimes == null ? null : waitTimes.get(prefix + "ms");
        if (waitMs == null || waitMs <= 0) {
            return;
        }
        Logger.debug(TAG, "waiting " + waitMs + " ms (" + prefix + ")");
        try {
            // Blocks the calling thread for the whole wait.
            Thread.sleep(waitMs);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and returns early, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
