/*
 * Checks under Robolectric how SettingsActivity picks its first page from a boolean extra in the
 * launch intent, what the voice tutorial page shows and reports, and which activity results it
 * passes on. open builds a fully set-up activity with at most one flag, page reads the class of
 * the fragment FragmentNavigator holds as current, and texts reads the child TextViews of that
 * fragment's root view. The microphone feature and FeatureToggle values are set before open is
 * called, because the page is chosen while the activity is being set up.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.VoiceAssistantFragment;
import com.allefen.util.VoiceAssistantPrompts;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // the voice tutorial reports its setup step to the collector
    @Rule
    public StubsRule stubsRule = new StubsRule();

    /**
     * A page that only records the request code of the last result it received. lastRequest stays
     * 0 until onActivityResult reaches it, which is how the test tells whether the activity passed
     * a result on.
     */
    public static class RecordingPage extends BaseFragment {
        int lastRequest;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            lastRequest = requestCode;
        }
    }

    /**
     * Runs SettingsActivity through create, start and resume, with the given name added as a true
     * boolean extra. A null name gives an intent with no extra, which the tests expect to open the
     * main settings page.
     */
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
        assertEquals(SettingsMainFragment.class, page(open(null)));
        assertEquals(ConfigFragment.class, page(open("is_config")));
        assertEquals(WifiSwitchFragment.class, page(open("is_wifi_switch")));
        assertEquals(FeedbackFragment.class, page(open("exFeedback")));
        // Without the microphone feature and the voice toggle, the voiceTutorial flag falls back
        // to the main page. The next lines turn both on, so the same flag then opens
        // VoiceAssistantFragment.
        assertEquals(SettingsMainFragment.class, page(open("voiceTutorial")));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        FeatureToggle.put(ConfigKeys.VOICE_ENABLED, true);
        assertEquals(VoiceAssistantFragment.class, page(open("voiceTutorial")));
    }

    /**
     * Assumes the page's root view is a ViewGroup whose direct children are all TextViews; any
     * other child makes the cast fail.
     */
    private static List<String> texts(SettingsActivity activity) {
        ViewGroup page = (ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            texts.add(((TextView) page.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theVoiceTutorialShowsTheTitleAndCurrentPromptsAndReportsTheStep() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        FeatureToggle.put(ConfigKeys.VOICE_ENABLED, true);
        VoiceAssistantPrompts.setRemoteEnabled(true);
        // With remote prompts on, the tutorial shows the long title followed by three prompts, in
        // this order.
        assertEquals(Arrays.asList("Welcome to the voice assistant", "You can also say a channel to tune in to it.",
                "Say a command, a channel or a show.", "Try going to a channel: say its name or number."), texts(open("voiceTutorial")));
        // Waits up to 10000 ms for one event from the stubbed analytics collector. The tutorial's
        // setup step must arrive as event 338 with type "tune in".
        JsonObject event = stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0);
        assertEquals(338, event.get("eventid").getAsInt());
        assertEquals("tune in", event.get("type").getAsString());

        // surf on: the empty prompts are left out
        VoiceAssistantPrompts.setRemoteEnabled(false);
        VoiceAssistantPrompts.setSurfEnabled(true);
        // With remote off and surf on, the title changes and one prompt from the first list is
        // kept. The list shrinks from four texts to three, one of them a prompt not shown before.
        assertEquals(Arrays.asList("Voice assistant", "Say a command, a channel or a show.",
                "Now try turning on your TV with your voice first."), texts(open("voiceTutorial")));
    }

    @Test
    public void okResultsReachThePageAndRequest1234RefreshesPermissions() {
        SettingsActivity activity = open(null);
        // Replaces the current page with RecordingPage, so that any result the activity forwards
        // can be observed.
        FragmentNavigator.setFragment(activity, RecordingPage.class.getName(), null);
        RecordingPage recording = (RecordingPage) FragmentNavigator.getCurrentFragment(activity);

        // A cancelled result with an ordinary request code is not passed to the page, and
        // PERMISSION_STATE stays unset.
        activity.onActivityResult(7, Activity.RESULT_CANCELED, null);
        assertEquals(0, recording.lastRequest);
        assertNull(FeatureToggle.get(ConfigKeys.PERMISSION_STATE));

        // A RESULT_OK result is forwarded, so the page now holds request code 7.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(7, recording.lastRequest);

        // Request code 1234 refreshes the stored permission state even when the result is
        // cancelled. RECORD_AUDIO is granted first, so the stored text must contain
        // "MICROPHONE":true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        activity.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertNotNull(FeatureToggle.get(ConfigKeys.PERMISSION_STATE));
        assertTrue(FeatureToggle.get(ConfigKeys.PERMISSION_STATE).contains("\"MICROPHONE\":true"));
    }
}
