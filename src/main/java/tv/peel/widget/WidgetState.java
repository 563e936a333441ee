/*
 * Works out what the widget shows from ControlManager's current room on every call and holds no
 * state of its own. HomescreenProvider uses it to find the device for a command and the list the
 * arrows step through. getRemoteType and the sound-bar methods pick layout parts by reading the
 * current activity's devices by their type codes.
 */
package tv.peel.widget;

import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the home-screen widget shows: the current room's current activity, or its custom remote,
 * and the kind of remote that follows from the activity's devices.
 */
public class WidgetState {

    /**
     * The kinds of remote the widget has a layout for; OTHER takes the default layout.
     */
    public enum RemoteType {
        TV, AIR_CONDITIONER, AIR_COOLER, CUSTOM_REMOTE, HDMI_SWITCH, CAMERA, OTHER
    }

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final WidgetState instance = new WidgetState();

    public static WidgetState getInstance() {
        return instance;
    }

    /**
     * The current room's current activity; null when there is none, or when the room's custom
     * remote is shown.
     */
    public ActivityControl getCurrentActivity() {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        return room == null ? null : room.getCurrentActivity();
    }

    /**
     * The remotes the widget's arrows step through in the current room: its activities, then its
     * custom remote (null) when the room has custom buttons.
     */
    public List<ActivityControl> getRemotes() {
        List<ActivityControl> remotes = new ArrayList<>();
        RoomControl room = ControlManager.instance.getCurrentRoom();
        if (room != null) {
            remotes.addAll(room.getActivities());
            if (!AppHelper.isNullOrEmpty(AppHelper.getCustomButtonGroups())) {
                // A null entry stands for the custom remote. Once move sets it as the current
                // activity, getRemoteType reports CUSTOM_REMOTE; for example, activities [A, B]
                // with custom groups give [A, B, null].
                remotes.add(null);
            }
        }
        // With no current room the list is empty, and move then changes nothing.
        return remotes;
    }

    /**
     * The remote for the current activity: a switch, camera, AC or air cooler takes its own
     * layout, else a TV or projector makes it a TV remote. With no activity it is the custom
     * remote.
     */
    public RemoteType getRemoteType() {
        ActivityControl activity = getCurrentActivity();
        if (activity == null) {
            return RemoteType.CUSTOM_REMOTE;
        }
        RemoteType type = RemoteType.OTHER;
        // The first device of type 24, 25, 18 or 26 returns at once, while types 1 and 10 only set
        // TV and keep looking. So devices of types [1, 18] give AIR_CONDITIONER, [1, 5] give TV,
        // and an activity with no devices gives OTHER.
        for (DeviceControl device : activity.getDevices()) {
            switch (device.getType()) {
                case 24:
                    return RemoteType.HDMI_SWITCH;
                case 25:
                    return RemoteType.CAMERA;
                case 18:
                    return RemoteType.AIR_CONDITIONER;
                case 26:
                    return RemoteType.AIR_COOLER;
                case 1:
                case 10:
                    type = RemoteType.TV;
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * Whether nothing in the activity plays media: none of its devices has a "Play" command, so
     * the playback keys have nothing to drive.
     */
    public boolean isPlugged(ActivityControl activity) {
        for (DeviceControl device : activity.getDevices()) {
            if (device.hasCommand("Play")) {
                return false;
            }
        }
        // Also true for an activity with no devices.
        return true;
    }

    public boolean hasSoundBarLabel() {
        // Scans the devices again on every call.
        return getSoundBarLabel() != null;
    }

    /**
     * The name of the current activity's sound bar (type 13), or null when it has none.
     */
    public String getSoundBarLabel() {
        ActivityControl activity = getCurrentActivity();
        if (activity != null) {
            for (DeviceControl device : activity.getDevices()) {
                if (device.getType() == 13) {
                    // The first type-13 device wins; if its name is null, hasSoundBarLabel is
                    // false as well.
                    return device.getDevice().getName();
                }
            }
        }
        return null;
    }
}
