/*
 * Hosts the app's pages and the state they share: the launch bundle, the billing helper and the
 * action bar config set by the current page. readBundle runs on creation and on each new intent.
 * setActionBarConfig shows or hides parts of the bar and refreshes the menu so only the page's
 * right-side items appear. The up button and the back key both lead to onBackPressed, where the
 * current page may consume the press before the activity does.
 */
package com.allefen.main;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.ui.R;
import com.allefen.ui.helper.IabHelper;
import com.allefen.util.Logger;
import com.allefen.util.TaskRunner;

/**
 * The activity the app's pages run in. Its bundle, from the intent's "bundle" extra or else its
 * extras, is handed to the pages; the current page configures the action bar and gets the first
 * say on the back key.
 */
public class MainActivity extends FragmentActivity {

    private static final String LOG_TAG = "com.allefen.main.MainActivity";

    /**
     * Replaced on every new intent, so pages read the bundle of the latest one.
     */
    protected Bundle bundle;
    protected IabHelper iabHelper;
    private ActionBarConfig actionBarConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        readBundle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one the activity started
        // with.
        setIntent(intent);
        readBundle(intent);
    }

    private void readBundle(Intent intent) {
        Bundle extra = intent.getBundleExtra("bundle");
        // A "bundle" extra is used as it is; without one, the extras are copied into a new bundle,
        // and without extras the bundle is empty, so it is never null.
        bundle = extra != null ? extra : intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
    }

    public String getName() {
        return getClass().getName();
    }

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * Connects to the app store's billing service, once.
     */
    public void startIABSetup() {
        // An existing helper means setup has already run, so later calls do nothing.
        if (iabHelper == null) {
            iabHelper = new IabHelper();
            iabHelper.setup(new TaskRunner.TaskCallback<Void>() {
                @Override
                public void run() {
                    Logger.debug(LOG_TAG, "billing setup: " + success + " " + msg);
                }
            });
        }
    }

    public void handleProgressBarVisibility(boolean visible) {
        // Posted to the UI thread, so it can be called from a background task.
        runOnUiThread(() -> findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public void setActionBarConfig(ActionBarConfig config) {
        // Kept for onPrepareOptionsMenu, which reads it after invalidateOptionsMenu below asks for
        // the menu to be rebuilt.
        actionBarConfig = config;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (config.getVisibility() == ActionBarConfig.ActionBarVisibility.ActionBarShown) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(config.getIndicatorVisibility() == ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown);
            actionBar.setDisplayShowHomeEnabled(config.getLogoVisibility() == ActionBarConfig.ActionBarLogoVisibility.LogoShown);
        }
        // The title is set even when the activity has no action bar.
        setTitle(config.getTitle());
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // An item shows only when the current config lists its id; with no config, or a config
            // without a list, every item is hidden.
            item.setVisible(actionBarConfig != null && actionBarConfig.getRightSideItems() != null
                    && actionBarConfig.getRightSideItems().contains(item.getItemId()));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button acts exactly like the back key, so a page's back handling covers it
            // too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment page = FragmentNavigator.getCurrentFragment(this);
        // A BaseFragment that returns true from handleBackPress has handled the press itself;
        // otherwise the activity's default back handling runs.
        if (page instanceof BaseFragment && ((BaseFragment) page).handleBackPress()) {
            return;
        }
        super.onBackPressed();
    }
}
