/*
 * Keeps one JSON-encoded network entry per room id in two files, one for this device and one for
 * sync. get parses the local entry and returns null when none is stored. Each remove method clears
 * one file only, so clearing a room from both takes both calls.
 */
package com.allefen.settings.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config.AppConfig;
import com.allefen.ui.model.RoomNetworkItem;
import com.allefen.util.json.GsonProvider;

/**
 * The Wi-Fi network of each room, by room id: as kept on this device, and as kept for sync.
 */
public class RoomNetworkStore {

    private static SharedPreferences prefs(String name) {
        return AppConfig.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static RoomNetworkItem get(String roomId) {
        return GsonProvider.getGson().fromJson(prefs("room_networks").getString(roomId, null), RoomNetworkItem.class);
    }

    public static void remove(String roomId) {
        prefs("room_networks").edit().remove(roomId).apply();
    }

    public static void removeSync(String roomId) {
        prefs("room_networks_sync").edit().remove(roomId).apply();
    }
}
