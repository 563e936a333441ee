package com.tamoco.sdk;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Tamoco SDK's entry point (not served), under the names the app calls: it keeps
 * the configuration it was given and whether it was started, and does nothing else.
 */
public class Tamoco {

    private static TamocoConfig config;
    private static boolean started;

    /**
     * Sets the SDK up with its configuration.
     */
    public static synchronized void a(Application application, TamocoConfig tamocoConfig) {
        config = tamocoConfig;
    }

    /**
     * Starts the SDK, once it was set up.
     */
    public static synchronized void b(Context context) {
        started = config != null;
    }

    /**
     * Stops the SDK.
     */
    public static synchronized void a(Context context) {
        started = false;
    }

    /**
     * True while the SDK is stopped.
     */
    public static synchronized boolean b() {
        return !started;
    }
}
