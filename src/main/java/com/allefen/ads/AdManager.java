/*
 * Holds one list of loaded ads for the whole process behind a lazily made singleton, and every
 * method is synchronized.
 */
package com.allefen.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ads that have loaded, latest last, for the screens that show them.
 */
public class AdManager {

    private static AdManager instance;

    private final List<AdController> loadedAds = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public synchronized void onAdLoaded(AdController controller) {
        // Removing first keeps each controller in the list once and moves a reloaded one to the
        // end: with [A, B], loading A again gives [B, A].
        loadedAds.remove(controller);
        loadedAds.add(controller);
    }

    public synchronized List<AdController> getLoadedAds() {
        // Returns a copy, so callers can iterate it while other threads add ads.
        return new ArrayList<>(loadedAds);
    }
}
