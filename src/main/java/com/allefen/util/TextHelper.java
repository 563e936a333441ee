/*
 * Looks up a translation for an English text through a resource name derived from that text.
 */
package com.allefen.util;

import android.content.Context;

import java.util.Locale;

/**
 * Texts that the code names in English.
 */
public class TextHelper {

    /**
     * The text in the user's language: the string resource named after it ("Input" is
     * R.string.input), else the text itself.
     */
    public static String localize(String text, Context context) {
        // The text is lower-cased and each run of non-word characters becomes "_", so "Set Top
        // Box" looks up set_top_box. getIdentifier gives 0 when no such string exists.
        int id = context.getResources().getIdentifier(text.toLowerCase(Locale.US).replaceAll("\\W+", "_"),
                "string", context.getPackageName());
        return id == 0 ? text : context.getString(id);
    }
}
