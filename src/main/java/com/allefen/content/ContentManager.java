package com.allefen.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.content.library.LiveLibrary;
import com.allefen.data.ContentRoom;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The user's content: the rooms, their TV providers' libraries, the current room, and the user
 * with this run's session.
 */
public class ContentManager {

    private static final String PREFS = "content";

    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public static final AtomicBoolean loaded = new AtomicBoolean(false);

    public static class Content {
        final List<ContentRoom> rooms = new ArrayList<>();
        final Map<String, LiveLibrary> libraries = new HashMap<>();

        public boolean hasRooms() {
            return !rooms.isEmpty();
        }

        public ContentRoom[] getRooms() {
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
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).apply();
        }
        user = new User(prefs.getString("user_id", null), prefs.getString("gender", "unknown"));
        sessionId = UUID.randomUUID().toString();
        content = new Content();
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
        return room == null ? null : content.libraries.get(room.getId());
    }
}
