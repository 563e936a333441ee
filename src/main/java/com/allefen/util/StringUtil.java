/*
 * Reads strings, dimensions and colours through the application context, so callers need no
 * activity or view.
 */
package com.allefen.util;

import com.allefen.config.AppConfig;

/**
 * The app's resources, read through the app context.
 */
public class StringUtil {

    public static String getString(int resId) {
        return AppConfig.getAppContext().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return AppConfig.getAppContext().getString(resId, args);
    }

    public static int getDimensionPixelOffset(int resId) {
        return AppConfig.getAppContext().getResources().getDimensionPixelOffset(resId);
    }

    public static int getDimension(int resId) {
        // getDimensionPixelSize rounds and keeps any nonzero size at least one pixel, while
        // getDimensionPixelOffset truncates: 1.5 px gives 2 here and 1 there.
        return AppConfig.getAppContext().getResources().getDimensionPixelSize(resId);
    }

    public static int getColor(int resId) {
        return AppConfig.getAppContext().getResources().getColor(resId);
    }
}
