/*
 * Turns on the platform's uniform text auto-sizing on API 26 and later; on older versions the text
 * keeps its set size.
 */
package com.allefen.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view whose text shrinks to fit it.
 */
public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setAutoSizeTextTypeWithDefaults exists on TextView only from API 26, hence the guard.
        if (Build.VERSION.SDK_INT >= 26) {
            setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }
    }
}
