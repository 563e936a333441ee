/*
 * Stores favorite remotes as keys in a private SharedPreferences file named favorites, one key per
 * room and label, and removes a room's activities from both its room data and ControlManager.
 * findFavorite yields the key that removeFavorite later takes. The code shown here only reads or
 * drops keys; it never writes them.
 */
package com.allefen.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config.AppConfig;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.data.Device;

import java.util.ArrayList;

/**
 * The activities of the rooms, and the user's favorite remotes (kept per room by label).
 */
public class ActivityHelper {

    private static SharedPreferences favorites() {
        return AppConfig.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }

    /**
     * The key of the room's favorite with this label, or null.
     */
    public static String findFavorite(Device device, String label, String roomId) {
        // The key joins room id and label with a bar; for example, room r1 and label Power give
        // r1|Power.
        String key = roomId + "|" + label;
        return favorites().contains(key) ? key : null;
    }

    public static void removeFavorite(String label, String key) {
        // A null key, which findFavorite returns when no favorite exists, is ignored.
        if (key != null) {
            favorites().edit().remove(key).apply();
        }
    }

    /**
     * Forgets the activities of the room.
     */
    public static void removeRoomActivities(String roomId) {
        RoomControl room = ControlManager.instance.getRoomControl(roomId);
        if (room == null) {
            return;
        }
        // The loop runs over a copy, so it does not walk the room's own list while each activity
        // leaves the room's data and ControlManager.
        for (ActivityControl activity : new ArrayList<>(room.getActivities())) {
            room.getRoom().removeActivity(activity.getData());
            ControlManager.instance.removeActivity(activity);
        }
    }
}
