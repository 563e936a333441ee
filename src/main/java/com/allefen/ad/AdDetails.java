/*
 * Holds one ad slot's settings as read-only values: AdController.isFillOnly and
 * InterstitialController read its fill-only flag and display type, and AdUtil.applyWaitTime looks
 * up its wait times.
 */
package com.allefen.ad;

import java.util.List;
import java.util.Map;

/**
 * The settings of one ad slot: the banner size ("width,height"), the user segments it targets,
 * how it is displayed, whether it only reports whether it fills, and how long to wait after a
 * fill or a no-fill, in ms, by name ("wait_on_fill_ms", "wait_on_no_fill_ms").
 */
public class AdDetails {

    private String size;
    private List<Integer> peelSegments;
    private String displayType;
    private boolean fillOnly;
    /**
     * AdUtil.applyWaitTime reads this by prefix plus "ms"; a missing map or key means no wait.
     */
    private Map<String, Long> waitTimes;

    public String getSize() {
        return size;
    }

    public List<Integer> getPeelSegments() {
        return peelSegments;
    }

    public String getDisplayType() {
        return displayType;
    }

    public boolean isFillOnly() {
        return fillOnly;
    }

    public Map<String, Long> getWaitTimes() {
        return waitTimes;
    }
}
