package com.allefen.control;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity of a room ("Watch TV"): the devices it uses, in their places. The device at 0
 * shows the picture (the TV mode device); the one at 1 is the activity's main device.
 */
public class ActivityControl {

    private final String id;
    private final String name;
    private final List<DeviceControl> devices = new ArrayList<>();

    public ActivityControl(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The activity's record in its room, by which the room lists it.
     */
    public String getData() {
        return id;
    }

    public DeviceControl[] getDevices() {
        return devices.toArray(new DeviceControl[0]);
    }

    /**
     * The device at the place, or null.
     */
    public DeviceControl getDevice(int place) {
        return place >= 0 && place < devices.size() ? devices.get(place) : null;
    }

    public void addDevice(DeviceControl device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    /**
     * Takes the device out of the activity.
     */
    public void replaceDevice(DeviceControl device) {
        devices.remove(device);
    }
}
