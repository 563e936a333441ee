/*
 * Swaps pages in the content_frame container of a FragmentActivity and tags each page with its
 * class name. setFragment clears the back stack so the new page becomes the root. addFragment
 * stacks a page that goBack can pop, and goBack finishes the activity once no stacked page is
 * left.
 */
package com.allefen.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.allefen.ui.R;
import com.allefen.util.Logger;

/**
 * Moves between the pages of a MainActivity, in its content frame.
 */
public class FragmentNavigator {

    private static final String LOG_TAG = "com.allefen.controller.FragmentNavigator";

    /**
     * Shows the page as the activity's first page, with no way back to what was shown before.
     */
    public static void setFragment(FragmentActivity activity, String clazz, Bundle args) {
        FragmentManager manager = activity.getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so back from the new page
        // leaves the activity.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitNow puts the page in place before it returns, and allowing state loss lets it run
        // after the activity has saved its state.
        manager.beginTransaction()
                .replace(R.id.content_frame, Fragment.instantiate(activity, clazz, args), clazz)
                .commitNowAllowingStateLoss();
    }

    /**
     * Shows the page over the current one; back returns to it.
     */
    public static void addFragment(FragmentActivity activity, String clazz, Bundle args) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager manager = activity.getSupportFragmentManager();
        manager.beginTransaction()
                .replace(R.id.content_frame, Fragment.instantiate(activity, clazz, args), clazz)
                .addToBackStack(clazz)
                .commitAllowingStateLoss();
        // Runs the transaction now, so getCurrentFragment returns the new page right after this
        // call.
        manager.executePendingTransactions();
    }

    /**
     * Back from the current page: to the page before it, or out of the activity from its first page.
     */
    public static void goBack(String tag, Activity activity) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        Logger.debug(LOG_TAG, "back from " + tag);
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // With no stacked page, the current page is the root, so back finishes the activity.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
        } else {
            activity.finish();
        }
    }

    public static Fragment getCurrentFragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
