/*
 * Keeps the last battery save's results in a preferences file of their own, one string per name,
 * and builds display texts from them. Results are never removed one by one, so a save is expected
 * to call clearResults before storing its own with putResult. Every getter opens the preferences
 * through prefs() on each call, so it sees whatever the last apply left behind.
 */
package com.allefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allefen.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The save-battery feature's names (what its screens log, the kinds of save) and the results of
 * the last save, which BatterySavingService stores and BatteryReportActivity shows. A result is a
 * text by name: one per step that changed something ("Bluetooth", "Vibration mode", "Brightness",
 * "Background services"), the time saved ("timesaved") and any memory freed ("MemorySaved").
 */
public class BatteryUtil {

    /**
     * What the user did on a battery screen, as the events log it.
     */
    public enum Action {
        ScreenClickOptIn, BatteryOptInNow, ContinueOptIn, AutoOptIn, OptInLater, Settings, DoNotShowAgain, Close, BackPressed
    }

    /**
     * Why a battery screen went away by itself.
     */
    public enum Message {
        AutoDismiss
    }

    /**
     * What BatterySavingService saves: FullSave takes every step.
     */
    public enum SavingType {
        FullSave
    }

    /**
     * This is a file apart from the default preferences, so clearResults wipes only these results.
     */
    private static final String PREFS_NAME = "battery_results";
    /**
     * This array fixes the order in which getSavingDetails and getSavingResult list the steps,
     * whatever order the save stored them in.
     */
    private static final String[] STEPS = {"Bluetooth", "Vibration mode", "Brightness", "Background services"};

    private static SharedPreferences prefs() {
        return AppConfig.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored result of this name, or null.
     */
    public static String getResult(String name) {
        return prefs().getString(name, null);
    }

    /**
     * A missing result and an empty one both count as none, so a step stored as "" is left out of
     * the listings.
     */
    public static boolean hasResult(String name) {
        return !TextUtils.isEmpty(getResult(name));
    }

    /**
     * Stores a result of the save under way; a null result stores nothing.
     */
    public static void putResult(String name, String result) {
        if (result != null) {
            prefs().edit().putString(name, result).apply();
        }
    }

    /**
     * Drops the last save's results, before a new save stores its own.
     */
    public static void clearResults() {
        // Empties the whole battery_results file, timesaved and MemorySaved included.
        prefs().edit().clear().apply();
    }

    /**
     * The names of the steps that changed something, comma-separated.
     */
    public static String getSavingDetails() {
        List<String> names = new ArrayList<>();
        for (String step : STEPS) {
            if (hasResult(step)) {
                names.add(step);
            }
        }
        // With only Bluetooth and Brightness stored, this gives "Bluetooth,Brightness"; with no
        // step stored, it gives an empty string.
        return TextUtils.join(",", names);
    }

    /**
     * What each step changed: "name: result", separated by "; ".
     */
    public static String getSavingResult() {
        List<String> results = new ArrayList<>();
        for (String step : STEPS) {
            if (hasResult(step)) {
                results.add(step + ": " + getResult(step));
            }
        }
        return TextUtils.join("; ", results);
    }

    /**
     * The time saved, and the memory freed when some was.
     */
    public static String getSavingSummary() {
        String summary = "time saved " + getResult("timesaved");
        return hasResult("MemorySaved") ? summary + ", memory freed " + getResult("MemorySaved") : summary;
    }
}
