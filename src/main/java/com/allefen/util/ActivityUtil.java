/*
 * Sets the soft-input mode on the given activity's window; a null activity is ignored, so callers
 * need not check first.
 */
package com.allefen.util;

import android.app.Activity;
import android.view.WindowManager;

public class ActivityUtil {

    /**
     * Lets the window resize for the soft keyboard, so a form's fields stay in view.
     */
    public static void setup(Activity activity) {
        if (activity != null) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
