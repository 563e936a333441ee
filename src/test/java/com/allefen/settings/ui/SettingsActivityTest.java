package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.allefen.config.ConfigKeys;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.VoiceAssistantFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    public static class RecordingPage extends BaseFragment {
        int lastRequest;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            lastRequest = requestCode;
        }
    }

    private static SettingsActivity open(String flag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (flag != null) {
            intent.putExtra(flag, true);
        }
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static Class<?> page(SettingsActivity activity) {
        return FragmentNavigator.getCurrentFragment(activity).getClass();
    }

    @Test
    public void theBundlePicksThePage() {
        assertEquals(SettingsFragment2.class, page(open(null)));
        assertEquals(ConfigFragment.class, page(open("is_config")));
        assertEquals(WifiSwitchFragment.class, page(open("is_wifi_switch")));
        assertEquals(FeedbackFragment.class, page(open("exFeedback")));
        assertEquals(SettingsFragment2.class, page(open("voiceTutorial")));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        FeatureToggle.put(ConfigKeys.VOICE_ENABLED, true);
        assertEquals(VoiceAssistantFragment.class, page(open("voiceTutorial")));
    }

    @Test
    public void okResultsReachThePageAndRequest1234RefreshesPermissions() {
        SettingsActivity activity = open(null);
        FragmentNavigator.setFragment(activity, RecordingPage.class.getName(), null);
        RecordingPage recording = (RecordingPage) FragmentNavigator.getCurrentFragment(activity);

        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals(0, recording.lastRequest);
        assertNull(FeatureToggle.get(ConfigKeys.PERMISSION_STATE));

        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(7, recording.lastRequest);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertNotNull(FeatureToggle.get(ConfigKeys.PERMISSION_STATE));
        assertTrue(FeatureToggle.get(ConfigKeys.PERMISSION_STATE).contains("\"MICROPHONE\":true"));
    }
}
