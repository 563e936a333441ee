/*
 * Tests the battery opt-in screen across several showings. The first showing is closed with
 * "later", a tap on the second opts in and starts the full save, a third showing opts in by
 * itself, and the settings panel's do-not-show-again opts out. show sends the battery level before
 * building the activity, so the screen reads that level while it is set up.
 * BatteryReportActivityTest reuses show and text. The number of showings is kept under
 * SettingsKeys.BATTERY_OPTIN_COUNT, which the second test presets.
 */
package com.allefen.ui.powerwall.savebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.config.SettingsKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptInUIActivityTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    /**
     * Shows the screen as the system would, with the battery at this level.
     */
    static <T extends android.app.Activity> T show(Class<T> screen, int level) {
        // The broadcast is sticky, so a receiver registered later, during setup, still gets this
        // level.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
        return Robolectric.buildActivity(screen).setup().get();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void laterClosesAndATapOnTheNextShowingOptsInAndStartsTheFullSave() {
        BatteryOptInUIActivity first = show(BatteryOptInUIActivity.class, 72);
        // The level is shown as the number followed by "%". The first showing uses message 1 and
        // hides the settings entry.
        assertEquals("72%", text(first, R.id.battery_percentage));
        assertEquals(first.getString(R.string.battery_optin_message_1), text(first, R.id.battery_optin_message));
        assertEquals(View.GONE, first.findViewById(R.id.settings_battery_optin).getVisibility());
        // "Later" finishes the screen without turning on battery saving.
        first.findViewById(R.id.battery_optin_later).performClick();
        assertTrue(first.isFinishing());
        assertFalse(FeatureToggle.get(ConfigKeys.SAVE_BATTERY_ENABLED));
        // The first screen is paused before the second one is shown.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(first);

        BatteryOptInUIActivity second = show(BatteryOptInUIActivity.class, 40);
        // the closed screen's auto dismiss neither fires nor ends the new one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // The second screen is still active after six minutes of looper time, and it uses message
        // 2.
        assertTrue(BatteryOptInUIActivity.isActive());
        assertEquals(second.getString(R.string.battery_optin_message_2), text(second, R.id.battery_optin_message));
        // A tap anywhere on the parent layout turns saving on and stores a trigger percentage. It
        // also starts BatterySavingService with saving type FullSave and finishes the screen.
        second.findViewById(R.id.optin_parent_layout).performClick();
        assertTrue(FeatureToggle.get(ConfigKeys.SAVE_BATTERY_ENABLED));
        assertTrue(FeatureToggle.contains(ConfigKeys.TRIGGER_PERCENTAGE));
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BatterySavingService.class.getName(), save.getComponent().getClassName());
        assertEquals("FullSave", save.getStringExtra("KEY_SAVING_TYPE"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void optsInByItselfFromTheThirdShowingAndDoNotShowAgainOptsOut() {
        // A stored count of 2 makes this the third showing, and opening the screen alone turns
        // saving on without a tap.
        FeatureToggle.put(SettingsKeys.BATTERY_OPTIN_COUNT, 2);
        BatteryOptInUIActivity activity = show(BatteryOptInUIActivity.class, 90);
        assertTrue(FeatureToggle.get(ConfigKeys.SAVE_BATTERY_ENABLED));

        // The settings entry reveals the settings layout. Do-not-show-again there turns saving off
        // and closes the screen.
        activity.findViewById(R.id.settings_battery_optin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_layout).getVisibility());
        activity.findViewById(R.id.settings_do_not_show_show_again).performClick();
        assertFalse(FeatureToggle.get(ConfigKeys.SAVE_BATTERY_ENABLED));
        assertTrue(activity.isFinishing());
    }
}
