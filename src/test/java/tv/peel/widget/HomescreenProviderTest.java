/*
 * Checks the home screen widget provider against rooms, activities and devices registered in
 * ControlManager: which layout and button labels each current activity gets, how the setup widget
 * steps through rooms, and how pressed buttons reach a Roku stub or an IR room.
 * ShadowWidgetManager makes updates sent for the whole provider reach its placed widgets. await
 * then polls a widget's view until the update, made off the main thread, shows the expected state.
 * Each test places a widget first and waits for it, then changes the rooms or activities and calls
 * WidgetUpdater.updateWidgetViews to have the widget drawn again.
 */
package tv.peel.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.allefen.config.AppConfig;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.IrRoom;
import com.allefen.control.RoomControl;
import com.allefen.control.devices.RokuControl;
import com.allefen.data.CustomButtonGroup;
import com.allefen.data.Device;
import com.allefen.data.Room;
import com.allefen.ir.model.IrCodeset;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.stubs.StubServer;
import com.allefen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomescreenProviderTest.ShadowWidgetManager.class)
public class HomescreenProviderTest {

    /**
     * Robolectric's AppWidgetManager drops updates sent for a provider; this hands them to its
     * widgets, as the system does.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds(provider) lists the ids created for this provider class, and each of
            // them gets the same views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The shadow of the app's AppWidgetManager, through which the tests create widgets and read
     * their current views.
     */
    private final ShadowWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(AppConfig.getAppContext()));

    /**
     * Builds a device whose id and name are both id, with one IR codeset per command name, keyed
     * by that name; type picks the layout, as the types 24, 25 and 18 below show.
     */
    private static DeviceControl device(String id, int type, String... commands) {
        Device device = new Device(id, id, type, "Brand", null, null, 0);
        for (String command : commands) {
            device.getCommands().put(command, new IrCodeset("1", command, command, "0 100 100", 1, "38000", null));
        }
        return new DeviceControl(device);
    }

    /**
     * Registers a room with ControlManager whose only activity, Watch TV, holds the given devices
     * and is made current, so the widget has a remote to show.
     */
    private static RoomControl room(String name, DeviceControl... devices) {
        RoomControl room = new RoomControl(new Room(name, name.length(), name));
        ActivityControl activity = new ActivityControl(name + "-tv", "Watch TV");
        for (DeviceControl device : devices) {
            activity.addDevice(device);
        }
        room.addActivity(activity);
        room.setCurrentActivity(activity, 0);
        ControlManager.instance.addRoomControl(room);
        return room;
    }

    // the widget's view once the background update has reached it
    private View await(int widgetId, Predicate<View> shown) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 seconds; each try idles the main looper so that
        // posted updates run, then reads the view, and the predicate tells an old view from the
        // expected one.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            View view = widgets.getViewFor(widgetId);
            if (view != null && shown.test(view)) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the widget was not updated");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void eachActivityGetsItsRemote() throws Exception {
        RoomControl room = room("Living", device("tv", 1, "Power", "Input"), device("stb", 2));
        int id = widgets.createWidget(HomescreenProvider.class, R.layout.widget_layout_home_setup);

        // command_holder2 appearing marks the rendered remote for the TV activity.
        View view = await(id, v -> v.findViewById(R.id.command_holder2) != null);
        // \s+ accepts any whitespace, a line break included, between the room name and the
        // activity name.
        assertTrue(text(view, R.id.widget_device_name).matches("Living\\s+Watch TV"));
        // Device types 1 and 2 are labelled TV and Set-top box, on btn1 and btn3.
        assertEquals("TV", text(view, R.id.btn1));
        assertEquals("Set-top box", text(view, R.id.btn3));
        assertEquals(View.VISIBLE, visibility(view, R.id.command_holder2));
        assertEquals(View.GONE, visibility(view, R.id.command_holder1));

        // an HDMI switch shows the HDMI inputs it has
        ActivityControl hdmi = new ActivityControl("hdmi", "Switch");
        hdmi.addDevice(device("switch", 24, "HDMI1", "HDMI3"));
        room.addActivity(hdmi);
        room.setCurrentActivity(hdmi, 0);
        // updateWidgetViews pushes the newly current activity to every placed widget.
        WidgetUpdater.updateWidgetViews();
        view = await(id, v -> v.findViewById(R.id.widget_btn11) != null);
        assertEquals("HDMI1", text(view, R.id.widget_btn1));
        // With only HDMI1 and HDMI3, the HDMI2 slot keeps its place in the layout but is
        // INVISIBLE.
        assertEquals(View.INVISIBLE, visibility(view, R.id.widget_btn2));
        assertEquals("HDMI3", text(view, R.id.widget_btn3));

        // a camera, an AC and the custom remote take their layouts
        ActivityControl camera = new ActivityControl("camera", "Photos");
        camera.addDevice(device("camera", 25, "Shutter", "Stop"));
        room.addActivity(camera);
        room.setCurrentActivity(camera, 0);
        WidgetUpdater.updateWidgetViews();
        // The wait is for btn18 with no btn19, which marks the camera layout here.
        view = await(id, v -> v.findViewById(R.id.btn18) != null && v.findViewById(R.id.btn19) == null);
        assertEquals("Camera", text(view, R.id.btn2));

        ActivityControl ac = new ActivityControl("ac", "Cool");
        ac.addDevice(device("ac", 18, "Temp_Up"));
        room.addActivity(ac);
        room.setCurrentActivity(ac, 0);
        WidgetUpdater.updateWidgetViews();
        // btn17 appearing marks the AC layout.
        await(id, v -> v.findViewById(R.id.btn17) != null);

        // A null group goes in next to Movie; once the current activity is cleared the custom
        // buttons show, and the null group leaves widget_btn2 with an empty label.
        room.getRoom().getCustomButtonGroups().addAll(Arrays.asList(new CustomButtonGroup("Movie"), null));
        room.setCurrentActivity(null, 0);
        WidgetUpdater.updateWidgetViews();
        view = await(id, v -> v.findViewById(R.id.widget_btn1) != null && text(v, R.id.widget_btn1).equals("Movie"));
        assertEquals("", text(view, R.id.widget_btn2));
    }

    @Test
    public void theSetupWidgetShowsTheAppAndStepsThroughRooms() throws Exception {
        int id = widgets.createWidget(HomescreenProvider.class, R.layout.homescreen_placeholder1);
        View view = await(id, v -> v.findViewById(R.id.setup_button) != null);
        // With no room registered, the widget shows only the name Remote and no next button.
        assertEquals("Remote", text(view, R.id.widget_device_name));
        assertEquals(View.GONE, visibility(view, R.id.widget_device_select_next));

        room("Living");
        room("Den");
        WidgetUpdater.updateWidgetViews();
        // With two rooms the next button becomes visible, and Living, registered first, is shown
        // first.
        view = await(id, v -> text(v, R.id.widget_device_name).equals("Living : Remote"));
        assertEquals(View.VISIBLE, visibility(view, R.id.widget_device_select_next));

        // Clicking next moves the widget on to the second room, Den.
        view.findViewById(R.id.widget_device_select_next).performClick();
        await(id, v -> text(v, R.id.widget_device_name).equals("Den : Remote"));
    }

    @Test
    public void aPressedCommandButtonReachesTheDevice() throws Exception {
        StubServer stubs = StubServer.start(0);
        try {
            // RokuControl sends its commands over HTTP to the address and port held in the Device,
            // which here is the local stub.
            room("Living", new RokuControl(new Device("roku", "Roku TV", 1, "Roku", null, "127.0.0.1", stubs.getPort())));
            int id = widgets.createWidget(HomescreenProvider.class, R.layout.widget_layout_home_setup);
            View view = await(id, v -> v.findViewById(R.id.btn4) != null);

            // btn4 sends VolumeUp; the stub sees it as POST /keypress/VolumeUp, once the main
            // looper has run the click's posted work.
            view.findViewById(R.id.btn4).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("POST /keypress/VolumeUp"), stubs.roku.awaitRequests(1, 10000));
        } finally {
            stubs.stop();
        }
    }

    @Test
    public void aPressedButtonSendsTheIrDevicesCode() throws Exception {
        IrRoom ir = new IrRoom();
        // Volume_Up gets the frequency 38000 and the pattern 9000,9, which ir.sent records as
        // "38000:[9000, 9]".
        ir.tv.getDevice().updateCommand("Volume_Up", new IrCodeset("100", "Volume_Up", "1", "9000,9", 1, "38000", "N"));
        // ControlManager's current room is used here, with its first activity made current.
        RoomControl room = ControlManager.instance.getCurrentRoom();
        room.setCurrentActivity(room.getActivities().get(0), 0);
        int id = widgets.createWidget(HomescreenProvider.class, R.layout.widget_layout_home_setup);
        View view = await(id, v -> v.findViewById(R.id.btn4) != null);

        view.findViewById(R.id.btn4).performClick();
        // The send happens off the main thread, so the test polls for up to about 10 seconds until
        // ir.sent gets an entry.
        for (int i = 0; i < 200 && ir.sent.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("38000:[9000, 9]"), ir.sent);
    }

    @Test
    public void aPlacedWidgetShowsADeviceSetUpLater() throws Exception {
        int id = widgets.createWidget(HomescreenProvider.class, R.layout.homescreen_placeholder1);
        await(id, v -> v.findViewById(R.id.setup_button) != null);

        // A device added through the setup screen with the brand Acme must also update a widget
        // that is already placed.
        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_brand)).setText("Acme");
        setup.findViewById(R.id.setup_add).performClick();

        View view = await(id, v -> v.findViewById(R.id.btn4) != null);
        // The new device ends up in a room named My room, with the Watch TV activity.
        assertTrue(text(view, R.id.widget_device_name).matches("My room\\s+Watch TV"));
    }
}
