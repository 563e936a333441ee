/*
 * Turns one setting change into an analytics event and sends it.
 */
package com.allefen.insights.tracking;

import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.prefs.TypedKey;

/**
 * Reports the app's settings to the analytics collector.
 */
public class InsightsTracker {

    /**
     * Sends the setting's name and value as an analytics event.
     */
    public static <T> void trackSetting(TypedKey<T> key, T value) {
        // String.valueOf writes a null value as the text "null".
        new KinesisEvent().setSetting(key.getName()).setValue(String.valueOf(value)).send();
    }
}
