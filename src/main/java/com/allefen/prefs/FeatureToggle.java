/*
 * Reads and writes typed settings in one private SharedPreferences file, taking each key's name,
 * type and default from a TypedKey. get chooses how to read from the key's declared type, while
 * put chooses how to write from the value's runtime class, so a value stored under a key must have
 * that key's type for get to read it back. Types other than Boolean, Integer, Long, Float and
 * String round-trip as JSON strings through the shared Gson instance. Every call goes through the
 * app context from AppConfig.
 */
package com.allefen.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.config.AppConfig;
import com.allefen.util.json.GsonProvider;

/**
 * The app's typed settings, kept in one SharedPreferences file. Booleans, numbers and strings are
 * stored as such; any other type is stored as JSON.
 */
public class FeatureToggle {

    private static final String PREFS_NAME = "feature_toggle";

    public static Context getContext() {
        return AppConfig.getAppContext();
    }

    private static SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static <T> T get(TypedKey<T> key) {
        return get(key, key.getDefaultValue());
    }

    public static <T> T get(TypedKey<T> key, T defaultValue) {
        SharedPreferences prefs = prefs();
        String name = key.getName();
        // A missing name returns the caller's default. Because the key exists past this point, the
        // fallbacks passed to the typed getters below are never what a caller sees.
        if (!prefs.contains(name)) {
            return defaultValue;
        }
        Class<T> type = key.getType();
        Object value;
        if (type == Boolean.class) {
            value = prefs.getBoolean(name, false);
        } else if (type == Integer.class) {
            value = prefs.getInt(name, 0);
        } else if (type == Long.class) {
            value = prefs.getLong(name, 0L);
        } else if (type == Float.class) {
            value = prefs.getFloat(name, 0f);
        } else if (type == String.class) {
            value = prefs.getString(name, null);
        } else {
            // Any other class is parsed from the stored JSON text into the key's type.
            value = GsonProvider.getGson().fromJson(prefs.getString(name, null), type);
        }
        return type.cast(value);
    }

    public static <T> void put(TypedKey<T> key, T value) {
        SharedPreferences.Editor editor = prefs().edit();
        String name = key.getName();
        // A null value deletes the key, so a later get returns the key's default again.
        if (value == null) {
            editor.remove(name);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        } else if (value instanceof String) {
            editor.putString(name, (String) value);
        } else {
            editor.putString(name, GsonProvider.getGson().toJson(value));
        }
        // apply() writes to disk in the background, but the in-memory value is updated at once, so
        // an immediate get sees it.
        editor.apply();
    }

    public static <T> void set(TypedKey<T> key, T value) {
        put(key, value);
    }

    public static boolean contains(TypedKey<?> key) {
        return prefs().contains(key.getName());
    }

    public static boolean isEnabled(TypedKey<Boolean> key) {
        // A null result counts as disabled, which happens when nothing is stored and the key's
        // default is null.
        return Boolean.TRUE.equals(get(key));
    }
}
