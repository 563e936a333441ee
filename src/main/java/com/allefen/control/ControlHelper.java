/*
 * Static helpers that read the room list and the current room from the ControlManager singleton,
 * so callers need no reference to it.
 */
package com.allefen.control;

/**
 * The rooms as the widget and the app's screens name and count them.
 */
public class ControlHelper {

    /**
     * The current room's name, or "" when there is no room.
     */
    public static String getRoomName() {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        // A room whose name is null also gives "", so callers never get null.
        return room == null || room.getRoom().getName() == null ? "" : room.getRoom().getName();
    }

    public static int getRoomCount() {
        return ControlManager.instance.getRooms().size();
    }

    /**
     * Whether the app was set up: it has a room.
     */
    public static boolean isConfigured() {
        return !ControlManager.instance.getRooms().isEmpty();
    }
}
