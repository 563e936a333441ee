/*
 * Tests the main settings list that SettingsActivity shows on a plain launch. It covers the rows
 * in the default state and in a Chinese locale with a microphone and rooms, the purchase row's
 * failed flow, the choice of voice service, and where rows lead. openList builds a new activity,
 * puts it in slot 0 of the array it is given, drains the main looper and returns the list. Tests
 * change the default Locale, and the @After method restores the value captured when the test
 * instance was created.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.content.ContentManager;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    /**
     * JUnit creates a new instance for each test method, so this holds the default locale as it
     * was before that test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The one-element array serves as an out parameter: the list is returned and the activity is
     * handed back through slot 0. Reopening the list in the same test overwrites the slot.
     */
    private static RecyclerView openList(SettingsActivity[] activity) {
        activity[0] = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity[0].findViewById(R.id.settings_list);
    }

    @SuppressWarnings("unchecked")
    private static void addRoom(String name) throws Exception {
        Field rooms = ContentManager.Content.class.getDeclaredField("rooms");
        rooms.setAccessible(true);
        ((List<ContentRoom>) rooms.get(ContentManager.getContent())).add(new ContentRoom(name, name));
    }

    @Test
    public void rowsFollowTheAppsState() throws Exception {
        SettingsActivity[] activity = new SettingsActivity[1];
        // In the default state the seven rows sit at fixed positions. With no rooms, the rooms
        // row's description begins by asking the user to set up a remote.
        List<String> rows = SettingsRows.titles(openList(activity));
        assertEquals("Ads-free experience|", rows.get(0));
        assertEquals("Complete your setup|", rows.get(1));
        assertEquals("Set up devices|Add your TV and other devices to control them", rows.get(2));
        assertEquals("General|", rows.get(3));
        assertTrue(rows.get(4).startsWith("Rooms and remotes|Set up a remote"));
        assertEquals("Notifications|Choose what the app tells you about", rows.get(5));
        assertEquals("About (version 1.0)|Feedback, support, terms and privacy", rows.get(6));

        // With a Chinese default locale and a microphone, General moves from index 3 to index 1,
        // so only one row precedes it. A voice recognition service row follows it with the default
        // service as its description. The rooms row lists the added room names in the order they
        // were added, separated by commas and followed by a period.
        Locale.setDefault(Locale.CHINA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        addRoom("Kitchen");
        addRoom("Den");
        rows = SettingsRows.titles(openList(activity));
        assertEquals("General|", rows.get(1));
        assertEquals("Voice recognition service|Baidu", rows.get(2));
        assertTrue(rows.get(3).startsWith("Rooms and remotes|Kitchen, Den."));
    }

    @Test
    public void thePurchaseEndsUnpaid() throws Exception {
        SettingsActivity[] activity = new SettingsActivity[1];
        // The click starts a purchase against the stubbed store. Two events are expected: 241,
        // then 242 with status FAILURE. The purchase row stays first, because the purchase ends
        // unpaid.
        SettingsRows.click(openList(activity), "Ads-free experience");

        List<JsonObject> events = stubsRule.stubs.analytics.awaitEvents(2, 10000);
        assertEquals(241, events.get(0).get("eventid").getAsInt());
        assertEquals(242, events.get(1).get("eventid").getAsInt());
        assertEquals("FAILURE", events.get(1).get("status").getAsString());
        assertTrue(SettingsRows.titles(activity[0].findViewById(R.id.settings_list)).get(0).startsWith("Ads-free"));
    }

    @Test
    public void theChosenVoiceServiceIsStoredAndShown() {
        Locale.setDefault(Locale.CHINA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        SettingsActivity[] activity = new SettingsActivity[1];
        RecyclerView list = openList(activity);

        // The row opens an AlertDialog list. Clicking item 1 (the second entry) stores that
        // service under VOICE_SERVICE. Draining the looper lets the list rebind, so the row's
        // description shows the new choice.
        SettingsRows.click(list, "Voice recognition service");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Iflytek", FeatureToggle.get(ConfigKeys.VOICE_SERVICE));
        assertTrue(SettingsRows.titles(list).contains("Voice recognition service|Iflytek"));
    }

    @Test
    public void rowsOpenTheirPages() {
        SettingsActivity[] activity = new SettingsActivity[1];
        RecyclerView list = openList(activity);

        // Rooms and remotes opens RoomsScreen in the same activity. Back plus idle returns to the
        // list, which is looked up again before the About row is clicked.
        SettingsRows.click(list, "Rooms and remotes");
        assertEquals(RoomsScreen.class, FragmentNavigator.getCurrentFragment(activity[0]).getClass());
        activity[0].onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsRows.click(activity[0].findViewById(R.id.settings_list), "About (version 1.0)");
        assertEquals(SettingsFragment.class, FragmentNavigator.getCurrentFragment(activity[0]).getClass());

        // The list is reopened in a fresh activity. Set up devices starts another activity whose
        // "bundle" extra names SettingsMainFragment under "parentClazz".
        SettingsRows.click(openList(activity), "Set up devices");
        Bundle setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBundleExtra("bundle");
        assertEquals(SettingsMainFragment.class.getName(), setup.getString("parentClazz"));
    }
}
