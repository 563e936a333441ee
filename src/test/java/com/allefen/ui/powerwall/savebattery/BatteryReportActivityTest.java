/*
 * Tests the report screen shown after a battery save: what it lists from the stored results, and
 * the events and toggle changes its buttons cause. The first test runs a real full save with only
 * Bluetooth on, so the screen shows what the service stored. The second test writes results
 * directly through BatteryUtil.putResult. Both tests open the screen through
 * BatteryOptInUIActivityTest.show at level 55.
 */
package com.allefen.ui.powerwall.savebattery;

import static com.allefen.ui.powerwall.savebattery.BatteryOptInUIActivityTest.show;
import static com.allefen.ui.powerwall.savebattery.BatteryOptInUIActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.R;
import com.allefen.util.BatteryUtil;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryReportActivityTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    @Test
    public void showsWhatTheSaveChangedAndCloseSendsItsEvents() throws Exception {
        // Only Bluetooth is on, so the save makes one change. That is why the report has a single
        // row and the close event's savingdetails is "Bluetooth".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        BatterySavingServiceTest.fullSave();
        BatteryReportActivity report = show(BatteryReportActivity.class, 55);

        // For this single change the report shows the time saved as "+20 mins".
        assertEquals("+20 mins", text(report, R.id.report_time_saved));
        RecyclerView rows = report.findViewById(R.id.battery_report_recycler);
        assertEquals(1, rows.getChildCount());
        assertEquals(report.getString(R.string.battery_result_bluetooth), ((android.widget.TextView) rows.getChildAt(0)).getText().toString());
        // The save stored no memory result, so the memory line stays hidden.
        assertEquals(View.GONE, report.findViewById(R.id.memory_freed).getVisibility());

        // Close finishes the screen and sends two events in order: 863 carrying the saving
        // details, then 859 with action "Close".
        report.findViewById(R.id.report_close_button).performClick();
        assertTrue(report.isFinishing());
        List<JsonObject> events = stubsRule.stubs.analytics.awaitEvents(2, 10000);
        assertEquals(863, events.get(0).get("eventid").getAsInt());
        assertEquals("Bluetooth", events.get(0).get("savingdetails").getAsString());
        assertEquals(859, events.get(1).get("eventid").getAsInt());
        assertEquals("Close", events.get(1).get("action").getAsString());
    }

    @Test
    public void showsTheMemoryFreedAndDoNotShowAgainTurnsTheFeatureOff() {
        FeatureToggle.put(ConfigKeys.SAVE_BATTERY_ENABLED, true);
        // Results are stored under "timesaved" and "MemorySaved". The memory line then shows the
        // stored "40 MB".
        BatteryUtil.putResult("timesaved", "30 mins");
        BatteryUtil.putResult("MemorySaved", "40 MB");
        BatteryReportActivity report = show(BatteryReportActivity.class, 55);

        assertTrue(text(report, R.id.memory_freed).contains("40 MB"));
        // The settings entry reveals the settings panel, and do-not-show-again there turns saving
        // off and closes the report.
        report.findViewById(R.id.settings_battery_report).performClick();
        assertEquals(View.VISIBLE, report.findViewById(R.id.settings_layout).getVisibility());
        report.findViewById(R.id.settings_do_not_show_show_again).performClick();
        assertFalse(FeatureToggle.get(ConfigKeys.SAVE_BATTERY_ENABLED));
        assertTrue(report.isFinishing());
    }
}
