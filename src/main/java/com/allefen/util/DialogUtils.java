/*
 * Wraps showing and dismissing dialogs, so a dialog whose activity is finishing is not shown and a
 * failing dismiss is only logged. It also reads the screen size in pixels.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Shows and dismisses dialogs, leaving out those whose activity is gone.
 */
public class DialogUtils {

    private static final String LOG_TAG = "com.allefen.util.DialogUtils";

    public static void show(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context may be a wrapper around the activity, so the loop unwraps until it
        // reaches an Activity or a context that is not a wrapper. A dialog with no activity behind
        // it is always shown.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    public static AlertDialog buildAndShow(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        show(dialog);
        return dialog;
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Logger.error(LOG_TAG, "dismissDialog", e);
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
