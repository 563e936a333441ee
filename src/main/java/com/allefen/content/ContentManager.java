/*
 * Keeps the user's rooms, the room in use and each room's TV provider library in static state for
 * the whole app. init must run first: it makes or reads the user id, starts a new session id,
 * empties the rooms and loads the libraries saved as JSON in the "content" preferences. Only the
 * libraries are written back, on each setLibrary; the rooms and the current room live only in
 * memory for this run.
 */
package com.allefen.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config.AppConfig;
import com.allefen.content.library.LiveLibrary;
import com.allefen.control.ControlManager;
import com.allefen.data.ContentRoom;
import com.allefen.util.AppHelper;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The user's content: the rooms, their TV providers' libraries (kept across starts), the current
 * room, and the user with this run's session. The rooms come from ControlManager when it loads.
 */
public class ContentManager {

    private static final String PREFS = "content";

    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean loaded = new AtomicBoolean(false);

    /**
     * Rooms in the order they were added, and libraries keyed by room id.
     */
    public static class Content {
        final List<ContentRoom> rooms = new ArrayList<>();
        final Map<String, LiveLibrary> libraries = new HashMap<>();

        public boolean hasRooms() {
            return !rooms.isEmpty();
        }

        public ContentRoom[] getRooms() {
            // Returns a new array, so callers can't change the list through it.
            return rooms.toArray(new ContentRoom[0]);
        }
    }

    public static class User {
        private final String userId;
        private final String gender;

        User(String userId, String gender) {
            this.userId = userId;
            this.gender = gender;
        }

        public String getUserId() {
            return userId;
        }

        public String getGender() {
            return gender;
        }

        public ContentRoom[] getRooms() {
            // Reads the shared content when called, not a copy taken when the user was made.
            return content.getRooms();
        }
    }

    private static Content content = new Content();
    private static User user;
    private static String sessionId;
    private static ContentRoom currentRoom;

    /**
     * Starts this run: the user (made on the first run and kept), a new session and the content.
     */
    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The user id is made once and then kept across starts; apply updates the in-memory
        // preferences at once, so the getString below already sees it.
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
        // A missing gender reads as "unknown".
        user = new User(prefs.getString("user_id", null), prefs.getString("gender", "unknown"));
        sessionId = UUID.randomUUID().toString();
        // Reset, so a second init starts with no rooms and no current room.
        content = new Content();
        currentRoom = null;
        // The saved value defaults to "{}", which gives an empty map.
        Map<String, LiveLibrary> libraries = GsonProvider.getGson().fromJson(prefs.getString("libraries", "{}"),
                new TypeToken<Map<String, LiveLibrary>>() { }.getType());
        content.libraries.putAll(libraries);
        // Both flags are set only after the content is ready.
        initialized.set(true);
        loaded.set(true);
    }

    public static Content getContent() {
        return content;
    }

    public static User getUser() {
        return user;
    }

    public static String getUserId() {
        return user == null ? null : user.getUserId();
    }

    public static String getSessionId() {
        return sessionId;
    }

    /**
     * The content as JSON, for reports.
     */
    public static String getContentString() {
        return GsonProvider.getGson().toJson(content);
    }

    public static ContentRoom getCurrentRoom() {
        return currentRoom;
    }

    /**
     * The library of the room's TV provider, or null when the room has none.
     */
    public static LiveLibrary getLibrary(ContentRoom room) {
        return room == null ? null : getLibrary(room.getId());
    }

    public static LiveLibrary getLibrary(String roomId) {
        // Null when the room has no library or the id is unknown.
        return content.libraries.get(roomId);
    }

    /**
     * Sets the room's TV provider, kept across starts.
     */
    public static void setLibrary(String roomId, LiveLibrary library) {
        content.libraries.put(roomId, library);
        // Writes the whole map each time, replacing the saved JSON.
        AppConfig.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("libraries", GsonProvider.getGson().toJson(content.libraries)).apply();
    }

    public static void addRoom(ContentRoom room) {
        // contains uses ContentRoom.equals, so a room equal to one already held is not added
        // twice.
        if (!content.rooms.contains(room)) {
            content.rooms.add(room);
        }
        // The first room added becomes the current one.
        if (currentRoom == null) {
            currentRoom = room;
        }
    }

    /**
     * Makes the room the current one, then calls back with its id.
     */
    public static void switchRoom(String roomId, boolean notify, boolean save, TaskRunner.TaskCallback<String> callback) {
        // Scans every room; when none has the id, the current room and ControlManager stay as they
        // were.
        for (ContentRoom room : content.rooms) {
            if (room.getId().equals(roomId)) {
                currentRoom = room;
                // Keeps ControlManager's current room in step, through the room's control id.
                ControlManager.instance.setCurrentRoom(ControlManager.instance.getRoomControl(room.getControlId()));
            }
        }
        if (save) {
            AppHelper.saveControls();
        }
        if (callback != null) {
            // The first argument tells whether the room is now current: with rooms r1 and r2, r1
            // current and roomId "r3", this calls back false with "r3".
            callback.execute(roomId.equals(currentRoom == null ? null : currentRoom.getId()), roomId, null);
        }
    }

    /**
     * Forgets the room's content, and its provider when removeLibrary is set.
     */
    public static void removeRoom(String roomId, boolean removeLibrary) {
        // Finds the room through ContentRoom.equals against a room built from the id alone.
        content.rooms.remove(new ContentRoom(roomId, null));
        if (removeLibrary && content.libraries.containsKey(roomId)) {
            setLibrary(roomId, null);
            content.libraries.remove(roomId);
        }
        if (currentRoom != null && currentRoom.getId().equals(roomId)) {
            // When the current room is removed, the first remaining room takes its place, or null
            // when none remain.
            currentRoom = content.rooms.isEmpty() ? null : content.rooms.get(0);
        }
    }
}
