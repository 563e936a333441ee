/*
 * Turns a command string into title case for display.
 */
package com.allefen.util;

import android.content.Context;

import java.util.Locale;

public class CommandNames {

    /**
     * A command as the user reads it: "VOLUME UP" becomes "Volume Up".
     */
    public static String getDisplayName(String command, Context context) {
        StringBuilder name = new StringBuilder();
        // Splitting on runs of whitespace after trim drops extra spaces, so "  VOLUME   UP " gives
        // "Volume Up". The context argument is not read.
        for (String word : command.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(word.substring(0, 1).toUpperCase(Locale.US))
                        .append(word.substring(1).toLowerCase(Locale.US));
            }
        }
        return name.toString();
    }
}
