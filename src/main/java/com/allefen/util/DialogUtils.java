package com.allefen.util;

import android.content.Context;

/**
 * Helpers of the app's dialogs.
 */
public class DialogUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
