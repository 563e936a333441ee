/*
 * Picks and shows a settings page each time the activity is created or receives a new intent,
 * starting in-app billing setup first. Boolean flags in the inherited bundle choose the fragment
 * in a fixed priority order, with the main settings fragment as the fallback. Successful activity
 * results are forwarded to the current fragment, and one request code also refreshes the stored
 * permission state. The billing helper is released when the activity is destroyed.
 */
package com.allefen.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.allefen.config.AppConfig;
import com.allefen.controller.FragmentNavigator;
import com.allefen.main.MainActivity;
import com.allefen.ui.VoiceAssistantFragment;
import com.allefen.util.AppHelper;
import com.allefen.util.PermissionUtil;
import com.allefen.util.TaskRunner;
import com.allefen.voice.VoiceManager;

/**
 * Hosts the settings pages and shows the one selected by the flags in the bundle.
 */
public class SettingsActivity extends MainActivity {

    private static final String logTag = SettingsActivity.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSettingsPage();
    }

    @Override
    protected void onDestroy() {
        // The billing helper is disposed before super.onDestroy, and only when one exists.
        if (iabHelper != null)
            iabHelper.dispose();

        super.onDestroy();
    }

    private void showSettingsPage() {
        // Billing setup starts on every call, so it runs again for each new intent as well as on
        // create.
        startIABSetup();
        // Off the UI thread, the same selection is queued onto it through renderSettingsPage, so
        // fragment changes happen on the UI thread.
        if (TaskRunner.isUiThread()) {
            // Flags are tested in order and the first match wins; for example, a bundle with both
            // is_wifi_switch and exFeedback true opens WifiSwitchFragment, and voiceTutorial with
            // voice disabled falls back to SettingsMainFragment.
            if (bundle.getBoolean("is_config", false)) {
                FragmentNavigator.setFragment(this, ConfigFragment.class.getName(), bundle);
            } else if (bundle.getBoolean("is_wifi_switch", false)) {
                FragmentNavigator.setFragment(this, WifiSwitchFragment.class.getName(), bundle);
            } else if (bundle.getBoolean("exFeedback", false)) {
                FragmentNavigator.setFragment(this, FeedbackFragment.class.getName(), bundle);
            } else if (bundle.getBoolean("voiceTutorial", false) && VoiceManager.isVoiceEnabled()) {
                FragmentNavigator.setFragment(this, VoiceAssistantFragment.class.getName(), bundle);
            } else {
                FragmentNavigator.setFragment(this, SettingsMainFragment.class.getName(), bundle);
            }
        } else {
            TaskRunner.runOnUiThread(logTag, "render page", () -> renderSettingsPage());
        }
    }

    /**
     * Repeats the selection chain in showSettingsPage; both chains must change together, or the
     * page shown would depend on the calling thread.
     */
    private void renderSettingsPage() {
        if (bundle.getBoolean("is_config", false)) {
            FragmentNavigator.setFragment(this, ConfigFragment.class.getName(), bundle);
        } else if (bundle.getBoolean("is_wifi_switch", false)) {
            FragmentNavigator.setFragment(this, WifiSwitchFragment.class.getName(), bundle);
        } else if (bundle.getBoolean("exFeedback", false)) {
            FragmentNavigator.setFragment(this, FeedbackFragment.class.getName(), bundle);
        } else if (bundle.getBoolean("voiceTutorial", false) && VoiceManager.isVoiceEnabled()) {
            FragmentNavigator.setFragment(this, VoiceAssistantFragment.class.getName(), bundle);
        } else {
            FragmentNavigator.setFragment(this, SettingsMainFragment.class.getName(), bundle);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showSettingsPage();
    }

    @Override
    public String getName() {
        return logTag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the current fragment only on RESULT_OK, so cancelled or failed results are
        // not delivered to it.
        if (RESULT_OK == resultCode) {
            Fragment frag = FragmentNavigator.getCurrentFragment(this);
            if (null != frag) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
        // Request code 1234 refreshes the permission state whatever the result code, so a
        // cancelled return still updates it.
        if (requestCode == 1234) {
            AppHelper.updatePermissionState(AppConfig.getAppContext(), PermissionUtil.getPermissionState());
        }
    }
}
