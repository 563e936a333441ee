/*
 * Passes its arguments straight to LinearLayoutManager and adds no behavior, so lists using it lay
 * out as with the base class.
 */
package com.allefen.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The linear layout manager that the app's lists are laid out with.
 */
public class RecyclerViewLinearLayoutManager extends LinearLayoutManager {

    public RecyclerViewLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
