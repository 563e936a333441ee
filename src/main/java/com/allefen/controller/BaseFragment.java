/*
 * The base page that the app's fragments extend. onCreate stores the arguments, and onCreateView
 * shows a plain page with the title. onResume first lets the subclass set its action bar config
 * through updateActionBar, then sends that config, or a default one, to MainActivity.
 */
package com.allefen.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.main.MainActivity;
import com.allefen.ui.R;

/**
 * A page of a MainActivity. It keeps its arguments in bundle, sets up the action bar each time it
 * resumes, and gets the first say on the back key. A page that has no view of its own shows its
 * title.
 */
public class BaseFragment extends Fragment {

    protected Bundle bundle;
    protected ActionBarConfig actionBarConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never null afterwards, so getTitle and refreshOverview need no null check.
        bundle = getArguments() != null ? getArguments() : new Bundle();
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page, container, false);
        ((TextView) view.findViewById(R.id.page_title)).setText(getTitle());
        return view;
    }

    /**
     * A page that sets no action bar config of its own gets one with its title, shown each time it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Called before the null check, so a config that a subclass sets here wins over the
        // default.
        updateActionBar();
        // The default is built once and kept for later resumes, so a title that changes afterwards
        // is not shown.
        if (actionBarConfig == null) {
            actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown,
                    ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                    ActionBarConfig.ActionBarLogoVisibility.LogoHidden, getTitle(), null);
        }
        setActionBarConfig(actionBarConfig);
    }

    /**
     * The page's title: its "title" argument, else its "category".
     */
    protected String getTitle() {
        // getString returns the fallback when "title" is missing or null; with neither key set,
        // the title is null.
        return bundle.getString("title", bundle.getString("category"));
    }

    /**
     * Where a page sets its action bar config, each time it resumes.
     */
    public void updateActionBar() {
    }

    public void setActionBarConfig(ActionBarConfig config) {
        // Does nothing when the page is detached, when another activity hosts it, or when the
        // config is null.
        if (getActivity() instanceof MainActivity && config != null) {
            ((MainActivity) getActivity()).setActionBarConfig(config);
        }
    }

    /**
     * Shows the page again for these arguments, which may be new ones for a page already shown.
     */
    public void refreshOverview(Bundle args) {
        // Skips merging the bundle into itself; new keys overwrite old ones that have the same
        // name.
        if (args != null && args != bundle) {
            bundle.putAll(args);
        }
    }

    /**
     * The back key, before the activity's own handling: true when the page consumed it.
     */
    public boolean handleBackPress() {
        return false;
    }
}
