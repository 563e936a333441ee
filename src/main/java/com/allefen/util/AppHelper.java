package com.allefen.util;

import android.content.Context;

/**
 * Helpers shared by the app's screens.
 */
public class AppHelper {

    /**
     * A dimension resource in dp, whatever the screen's density.
     */
    public static float getDimension(Context context, int resId) {
        return context.getResources().getDimension(resId) / context.getResources().getDisplayMetrics().density;
    }
}
