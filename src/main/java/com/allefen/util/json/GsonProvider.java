/*
 * Hands out one Gson instance with default settings, shared by callers such as DvrHelper and the
 * ticket client.
 */
package com.allefen.util.json;

import com.google.gson.Gson;

public class GsonProvider {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
