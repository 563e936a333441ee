/*
 * Robolectric tests of the room overview in SettingsActivity and the pages it leads to. Helpers
 * act as a user would: addDevice and setProvider fill DeviceSetupActivity, restartApp reloads
 * ContentManager and ControlManager from storage, and openOverview adds RoomOverviewFragment for
 * the first room. The page is read through texts and row, which gather the text of visible
 * TextViews. click finds a row by its text and then clicks the row or a child of it. Dialogs are
 * read through ShadowAlertDialog's latest dialog. DVR calls go to the stub service in StubsRule,
 * whose replies arrive asynchronously and are polled for.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.prefs.FeatureToggle;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.ui.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoomOverviewFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private final Context app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private ActivityController<SettingsActivity> controller;

    /** Adds a device through the add-device page, as the user does. */
    private void addDevice(String brand, int type, String address) {
        // setup() drives the activity to resumed so its views can be filled; type is a spinner
        // position, not an id.
        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
        ((android.widget.Spinner) setup.findViewById(R.id.setup_type)).setSelection(type);
        ((EditText) setup.findViewById(R.id.setup_brand)).setText(brand);
        ((EditText) setup.findViewById(R.id.setup_address)).setText(address);
        setup.findViewById(R.id.setup_add).performClick();
        // The setup page finishes only after a successful add, so a refused add fails here instead
        // of later.
        assertTrue(setup.isFinishing());
    }

    /** Sets the room's provider on the provider page that setup opened last. */
    private void setProvider(String name) {
        // Takes the next started intent from Robolectric's record and removes it, so each started
        // activity is read once; it must be the provider page.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("provider", intent.getBundleExtra("bundle").getString("type"));
        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class, intent).setup().get();
        ((EditText) setup.findViewById(R.id.setup_brand)).setText(name);
        setup.findViewById(R.id.setup_add).performClick();
    }

    private void restartApp() {
        // Re-reading both managers from storage drops in-memory state, so later checks see only
        // what was saved.
        ContentManager.init(app);
        ControlManager.instance.load(app);
    }

    private void openOverview() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        Bundle args = new Bundle();
        // The overview gets the first stored room and the current room; both are Parcelables.
        args.putParcelable("room", ContentManager.getContent().getRooms()[0]);
        args.putParcelable("oldroom", ContentManager.getCurrentRoom());
        FragmentNavigator.addFragment(activity, RoomOverviewFragment.class.getName(), args);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.ll), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Hidden and gone views are skipped together with their children, so texts holds only what
        // the user can see.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is checked first. Buttons and EditTexts extend it, so their text is gathered
        // and they are not searched further.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row of the overview that shows the text. */
    private View row(String text) {
        // Only the direct children of ll are searched, so a match returns a whole row. It returns
        // null when no row shows the text, and the delete checks rely on that.
        ViewGroup list = activity.findViewById(R.id.ll);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void click(String text, int id) {
        View row = row(text);
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aDeviceAddedByANewUserShowsAfterARestart() {
        // The overview is expected to show the address without its port.
        addDevice("Roku", 6, "127.0.0.1:8060");
        setProvider("DirecTV");
        restartApp();
        openOverview();

        List<String> texts = texts();
        assertTrue(texts.contains("My room"));
        assertTrue(texts.contains("Roku Streaming player"));
        assertTrue(texts.contains("IP address: 127.0.0.1"));
        // The second device has no model yet, so its row asks for one.
        assertTrue(texts.contains("Add the model number"));
        assertTrue(texts.contains("DirecTV"));
        assertTrue(texts.contains("Log in"));
        // With a single room, no Delete room entry is offered.
        assertFalse(texts.contains("Delete room"));
        assertEquals("My room", activity.getTitle());
    }

    @Test
    public void sectionsRenameAndPages() {
        addDevice("Acme", 1, "");
        // The lineup code of this library is expected to give a BS preset section and no DVR
        // section.
        ContentManager.setLibrary(ControlManager.instance.getCurrentRoom().getRoom().getId(), new LiveLibrary("l", "JP_BS", "Sky"));
        // The default locale is global for the JVM, so finally sets it back to US for later tests.
        java.util.Locale.setDefault(java.util.Locale.JAPAN);
        try {
            openOverview();
            assertTrue(texts().contains("BS"));
            assertFalse(texts().contains("DVR"));
            // a single device can't be deleted
            assertEquals(View.GONE, row("Acme TV").findViewById(R.id.delete_icon).getVisibility());

            click("My room", R.id.rename_icon);
            ((EditText) shadowOf(dialog()).getView()).setText("Den");
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("Den", ControlManager.instance.getCurrentRoom().getRoom().getName());
            // The title follows the new room name at once, without reopening the page.
            assertEquals("Den", activity.getTitle());

            // Clicking the BS row itself opens that section's preset keys page.
            click("BS", 0);
            assertEquals("Preset keys BS", activity.getTitle());
            activity.onBackPressed();
            idle();
            click("Channel lineup", R.id.edit_btn);
            assertEquals(ChannelLineupFragment.class, FragmentNavigator.getCurrentFragment(activity).getClass());
            activity.onBackPressed();
            idle();
            click("Acme TV", R.id.edit_icon);
            assertEquals(RoomEditFragment.class, FragmentNavigator.getCurrentFragment(activity).getClass());
            activity.onBackPressed();
            idle();
            click("Add a device", R.id.add_btn);
            assertEquals(DeviceListFragment.class, FragmentNavigator.getCurrentFragment(activity).getClass());
            activity.onBackPressed();
            idle();
            click("Sky", R.id.edit_btn);
            // Editing the provider asks first; confirming starts provider setup.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Intent provider = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("provider", provider.getBundleExtra("bundle").getString("type"));
        } finally {
            java.util.Locale.setDefault(java.util.Locale.US);
        }
    }

    @Test
    public void deletingADeviceAndARoom() {
        addDevice("Acme", 1, "");
        addDevice("Nova", 5, "");
        RoomControl first = ControlManager.instance.getCurrentRoom();
        ContentManager.setLibrary(first.getRoom().getId(), new LiveLibrary("l", "COMCAST", "Comcast"));
        // Index 1 is the second device added, kept by id to check its removal after the restart.
        String nova = ControlManager.getDevices(first).get(1).getId();
        openOverview();

        // With two devices each row offers delete, unlike the single-device case.
        click("Nova AV receiver", R.id.delete_icon);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(row("Nova AV receiver"));
        assertEquals(1, ControlManager.getDevices(first).size());
        // a deleted device is gone after a restart too
        restartApp();
        assertNull(ControlManager.instance.getDevice(nova));
        first = ControlManager.instance.getCurrentRoom();

        // the rooms page adds a second room, which makes the first one deletable
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = settings.get();
        FragmentNavigator.addFragment(activity, RoomsScreen.class.getName(), null);
        assertEquals("Rooms and remotes", activity.getTitle());
        activity.findViewById(R.id.add_btn).performClick();
        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((EditText) setup.findViewById(R.id.setup_brand)).setText("Zed");
        setup.findViewById(R.id.setup_add).performClick();
        setProvider("Sky");
        // Pausing and resuming makes the rooms list reload after setup ran in another activity.
        settings.pause().resume();
        ListView rooms = (ListView) FragmentNavigator.getCurrentFragment(activity).getView();
        // The adapter count includes footer views, so they are subtracted to count rooms only.
        assertEquals(2, rooms.getAdapter().getCount() - rooms.getFooterViewsCount());
        rooms.performItemClick(null, 0, 0);
        idle();
        // Back shows the rooms page's own title again
        activity.onBackPressed();
        idle();
        assertEquals("Rooms and remotes", activity.getTitle());
        ((ListView) FragmentNavigator.getCurrentFragment(activity).getView()).performItemClick(null, 0, 0);
        idle();
        // Delete is a row in the room's page, clicked as a whole row.
        click("Delete", 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(ControlManager.instance.getRoomControl(first.getRoom().getId()));
        assertEquals(1, ContentManager.getContent().getRooms().length);
        // The remaining room becomes current, and it is also named My room.
        assertEquals("My room", ContentManager.getCurrentRoom().getName());
        assertFalse(ContentManager.getCurrentRoom().getId().equals(first.getRoom().getId()));
    }

    @Test
    public void theDeviceListAddsADeviceAndADevicesPageDeletesIt() {
        addDevice("Acme", 1, "");
        addDevice("Nova", 5, "");
        setProvider("Comcast");
        openOverview();

        click("Add a device", R.id.add_btn);
        ListView devices = (ListView) FragmentNavigator.getCurrentFragment(activity).getView();
        // A ListView builds rows only once laid out, so it is given a size before findViewById
        // looks for the add button among them.
        devices.layout(0, 0, 320, 2000);
        assertEquals("Nova AV receiver", devices.getItemAtPosition(1));
        devices.findViewById(R.id.add_btn).performClick();
        Intent setup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), setup.getComponent().getClassName());
        // Setup receives the current room, so the new device joins it.
        assertEquals(ControlManager.instance.getCurrentRoom(), setup.getBundleExtra("bundle").getParcelable("room"));
        DeviceSetupActivity added = Robolectric.buildActivity(DeviceSetupActivity.class, setup).setup().get();
        ((EditText) added.findViewById(R.id.setup_brand)).setText("Zed");
        added.findViewById(R.id.setup_add).performClick();
        // Pausing and resuming the overview's activity is expected to refresh the open device
        // list.
        controller.pause().resume();
        // Acme, Nova and the new Zed.
        assertEquals(3, devices.getAdapter().getCount() - devices.getFooterViewsCount());
        activity.onBackPressed();
        idle();

        // the room's TV, which the overview does not delete, has no Delete on its page
        click("Acme TV", R.id.edit_icon);
        List<String> tvTexts = new ArrayList<>();
        collect(FragmentNavigator.getCurrentFragment(activity).getView(), tvTexts);
        // The room's TV page offers no Delete, so the room keeps its TV.
        assertFalse(tvTexts.contains("Delete"));
        activity.onBackPressed();
        idle();

        click("Nova AV receiver", R.id.edit_icon);
        ViewGroup page = (ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView();
        List<String> texts = new ArrayList<>();
        collect(page, texts);
        assertTrue(texts.containsAll(java.util.Arrays.asList("Nova", "AV receiver", "Comcast", "Delete")));
        // Delete is the last child of the device page.
        page.getChildAt(page.getChildCount() - 1).performClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(row("Nova AV receiver"));
        // Only the TV and the newest device remain.
        assertEquals(2, ControlManager.getDevices(ControlManager.instance.getCurrentRoom()).size());
    }

    @Test
    public void dvrLoginPairsThenLogsOut() throws Exception {
        addDevice("Acme", 1, "");
        String roomId = ControlManager.instance.getCurrentRoom().getRoom().getId();
        ContentManager.setLibrary(roomId, new LiveLibrary("l", "DIRECTV", "DirecTV"));
        openOverview();

        click("Log in", 0);
        AlertDialog login = dialog();
        login.findViewById(R.id.login_btn).performClick();
        // Empty fields are refused locally and nothing is sent to the DVR service.
        assertEquals("Login/Password cannot be empty", ShadowToast.getTextOfLatestToast());

        click("Log in", 0);
        login = dialog();
        ((EditText) login.findViewById(R.id.username)).setText("ann");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        // The entry at index 1 of the pair call is expected to hold its JSON body with the user
        // name.
        assertTrue(stubsRule.stubs.dvr.awaitCall("pair", 10000).get(1).contains("\"user\":\"ann\""));
        // The pairing token is kept under the room id plus _token in private_prefs.
        assertNotNull(app.getSharedPreferences("private_prefs", Context.MODE_PRIVATE).getString(roomId + "_token", null));

        // the status is checked 90 s after pairing
        Thread.sleep(500);
        // The sleep lets the pairing reply post its follow-up. idleFor then moves the looper clock
        // 91 s, past the 90 s delay, so the status check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        stubsRule.stubs.dvr.awaitCall("status", 10000);
        // Polls up to about 5 s for the status reply to switch the row to Log out.
        for (int i = 0; i < 100 && !texts().contains("Log out"); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(texts().contains("Log out"));

        click("Log out", 0);
        // Logging out asks first; the logout call is awaited after the row has changed back.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(texts().contains("Log in"));
        stubsRule.stubs.dvr.awaitCall("logout", 10000);

        // a login the service refuses shows its error
        FeatureToggle.put(ConfigKeys.DVR_URL, "http://127.0.0.1:9/dvr/");
        click("Log in", 0);
        login = dialog();
        ((EditText) login.findViewById(R.id.username)).setText("ann");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login_btn).performClick();
        // Polls until a new dialog titled Error replaces the login dialog.
        for (int i = 0; i < 100 && !"Error".equals(String.valueOf(shadowOf(dialog()).getTitle())); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("Could not log in to DIRECTV. Please try again.", shadowOf(dialog()).getMessage().toString());
    }
}
