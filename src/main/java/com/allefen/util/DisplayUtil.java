/*
 * Converts dp to pixels using the app context's screen density, rounding to the nearest pixel: 3
 * dp at density 1.5 gives 5 px.
 */
package com.allefen.util;

import com.allefen.config.AppConfig;

/**
 * Sizes on the screen.
 */
public class DisplayUtil {

    public static int dpToPx(int dp) {
        return Math.round(dp * AppConfig.getAppContext().getResources().getDisplayMetrics().density);
    }
}
