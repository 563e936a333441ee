/*
 * Keeps every room, activity and device control in one shared singleton and turns them to and from
 * JSON. Devices are held once in a map keyed by id, and activities refer to them, so a device
 * shared by several activities is one object. save writes the JSON from toString to the "controls"
 * preferences. load clears everything and rebuilds the device controls by their saved class names,
 * then the rooms and activities that point to them by id, and registers each room with
 * ContentManager. The room list, the device map and the current room are plain fields with no
 * locking.
 */
package com.allefen.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.content.ContentManager;
import com.allefen.data.ContentRoom;
import com.allefen.data.Device;
import com.allefen.data.Room;
import com.allefen.util.Logger;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's device controls: the rooms with their activities and devices, and the current room.
 * They are kept in the "controls" preferences (save) and read back when the app starts (load).
 */
public class ControlManager {

    private static final String LOG_TAG = "com.allefen.control.ControlManager";
    private static final String PREFS = "controls";

    /**
     * The one shared instance, which ControlHelper, the parcel creator of RoomControl and the rest
     * of the app reach.
     */
    public static final ControlManager instance = new ControlManager();

    private final List<RoomControl> rooms = new ArrayList<>();
    /**
     * Keyed by device id and kept in insertion order, so the saved device list follows the order
     * in which devices were added; adding a second device with the same id replaces the first.
     */
    private final Map<String, DeviceControl> devices = new LinkedHashMap<>();
    private RoomControl currentRoom;

    /**
     * Whether the controls can reach the network.
     */
    public static boolean isOnline() {
        return PeelCloud.isNetworkConnected();
    }

    public RoomControl getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(RoomControl room) {
        currentRoom = room;
    }

    public List<RoomControl> getRooms() {
        return rooms;
    }

    public void addRoomControl(RoomControl room) {
        rooms.add(room);
        // The first room added becomes current until another is chosen.
        if (currentRoom == null) {
            currentRoom = room;
        }
    }

    public RoomControl getRoomControl(String roomId) {
        for (RoomControl room : rooms) {
            if (room.getRoom().getId().equals(roomId)) {
                return room;
            }
        }
        return null;
    }

    public RoomControl getRoom(String roomId) {
        return getRoomControl(roomId);
    }

    public void removeRoomControl(RoomControl room) {
        rooms.remove(room);
        if (currentRoom == room) {
            // When the current room goes, the first remaining room takes over, or none when the
            // list is empty.
            currentRoom = rooms.isEmpty() ? null : rooms.get(0);
        }
    }

    public void addDevice(DeviceControl device) {
        devices.put(device.getId(), device);
    }

    public DeviceControl getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    public void removeDevice(DeviceControl device) {
        devices.remove(device.getId());
    }

    public ActivityControl getActivity(String activityId) {
        for (RoomControl room : rooms) {
            for (ActivityControl activity : room.getActivities()) {
                if (activity.getId().equals(activityId)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Forgets the activity in every room.
     */
    public void removeActivity(ActivityControl activity) {
        for (RoomControl room : rooms) {
            room.removeActivity(activity);
        }
    }

    public List<DeviceControl> getRoomDevices(String roomId) {
        RoomControl room = getRoomControl(roomId);
        // Null, not an empty list, for a room id that is not known.
        return room == null ? null : getDevices(room);
    }

    /**
     * The devices of the room's activities, each once, in the order they first appear.
     */
    public static List<DeviceControl> getDevices(RoomControl room) {
        List<DeviceControl> found = new ArrayList<>();
        for (ActivityControl activity : room.getActivities()) {
            for (DeviceControl device : activity.getDevices()) {
                if (!found.contains(device)) {
                    found.add(device);
                }
            }
        }
        return found;
    }

    private boolean isUsed(DeviceControl device) {
        for (RoomControl room : rooms) {
            // Builds each room's device list afresh; a device counts as used if any activity in
            // any room still holds it.
            if (getDevices(room).contains(device)) {
                return true;
            }
        }
        return false;
    }

    // what the preferences keep of the controls
    private static class Saved {
        String current;
        List<SavedRoom> rooms = new ArrayList<>();
        List<SavedDevice> devices = new ArrayList<>();
    }

    private static class SavedRoom {
        Room room;
        List<SavedActivity> activities = new ArrayList<>();
    }

    private static class SavedActivity {
        String id;
        String name;
        List<String> devices = new ArrayList<>();
        Map<String, String> inputs = new LinkedHashMap<>();
    }

    private static class SavedDevice {
        /**
         * The device control's class name, so that load can build the same subclass again.
         */
        String control;
        Device device;
    }

    public void save(Context context) {
        // apply writes in the background; the JSON is whatever toString gives at this moment.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("controls", toString()).apply();
    }

    /**
     * The controls as JSON, in the form the preferences keep them; for reports too.
     */
    @Override
    public String toString() {
        Saved saved = new Saved();
        // Rooms are saved by their room id; load makes the room with this id current again.
        saved.current = currentRoom == null ? null : currentRoom.getRoom().getId();
        for (DeviceControl device : devices.values()) {
            // a device that no activity uses any more was deleted
            if (!isUsed(device)) {
                continue;
            }
            SavedDevice savedDevice = new SavedDevice();
            savedDevice.control = device.getClass().getName();
            savedDevice.device = device.getDevice();
            saved.devices.add(savedDevice);
        }
        for (RoomControl room : rooms) {
            SavedRoom savedRoom = new SavedRoom();
            savedRoom.room = room.getRoom();
            for (ActivityControl activity : room.getActivities()) {
                SavedActivity savedActivity = new SavedActivity();
                savedActivity.id = activity.getId();
                savedActivity.name = activity.getName();
                // Only the ids are stored, and getDevices leaves out empty places and repeats, so
                // addDevice works out the picture and main places again on load.
                for (DeviceControl device : activity.getDevices()) {
                    savedActivity.devices.add(device.getId());
                }
                savedActivity.inputs.putAll(activity.getInputs());
                savedRoom.activities.add(savedActivity);
            }
            saved.rooms.add(savedRoom);
        }
        return GsonProvider.getGson().toJson(saved);
    }

    /**
     * Reads the saved controls back, and hands their rooms to ContentManager.
     */
    public void load(Context context) {
        // Starts from nothing, so loading twice does not duplicate rooms or devices.
        rooms.clear();
        devices.clear();
        currentRoom = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing saved, the "{}" default is read and no rooms or devices are loaded.
        Saved saved = GsonProvider.getGson().fromJson(prefs.getString("controls", "{}"), Saved.class);
        for (SavedDevice savedDevice : saved.devices) {
            try {
                // Each control is built through its class's public constructor that takes a
                // Device; a class that is missing or lacks that constructor is logged, and that
                // device is left out.
                addDevice((DeviceControl) Class.forName(savedDevice.control)
                        .getConstructor(Device.class).newInstance(savedDevice.device));
            } catch (ReflectiveOperationException e) {
                Logger.error(LOG_TAG, "load " + savedDevice.control, e);
            }
        }
        for (SavedRoom savedRoom : saved.rooms) {
            RoomControl room = new RoomControl(savedRoom.room);
            for (SavedActivity savedActivity : savedRoom.activities) {
                ActivityControl activity = new ActivityControl(savedActivity.id, savedActivity.name);
                activity.getInputs().putAll(savedActivity.inputs);
                for (String deviceId : savedActivity.devices) {
                    // Ids of devices that failed to load are dropped from the activity, and the
                    // load goes on.
                    if (devices.containsKey(deviceId)) {
                        activity.addDevice(devices.get(deviceId));
                    }
                }
                room.addActivity(activity);
            }
            if (!room.getActivities().isEmpty()) {
                // Each room's first activity becomes current, in state 0 (off).
                room.setCurrentActivity(room.getActivities().get(0), 0);
            }
            // addRoomControl makes the first loaded room current; the check below then moves the
            // current room to the saved one, if that room is still present.
            addRoomControl(room);
            if (room.getRoom().getId().equals(saved.current)) {
                currentRoom = room;
            }
            ContentManager.addRoom(new ContentRoom(room.getRoom().getId(), room.getRoom().getName(),
                    room.getRoom().getIntId(), room.getRoom().getId()));
        }
    }
}
