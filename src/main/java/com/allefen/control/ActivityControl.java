/*
 * Holds one activity's devices in an ordered list of places, plus the input each device is
 * switched to, and ControlManager saves and rebuilds it. The first device added fills two places
 * at once, so places 0 and 1 exist once any device was added. Taking a device out empties those
 * two places instead of shifting the others down.
 */
package com.allefen.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity of a room ("Watch TV"): the devices it uses, in their places. The one at 1 is the
 * activity's main device, the first one added; the one at 0 shows the picture (the main device
 * when it is a TV or projector); the others follow.
 */
public class ActivityControl {

    private final String id;
    private final String name;
    /**
     * Example: adding a type-1 TV and then a soundbar gives [TV, TV, soundbar]; adding the
     * soundbar first gives [null, soundbar], and a TV added later lands at place 2.
     */
    private final List<DeviceControl> places = new ArrayList<>();
    // the input each device is switched to, by device id
    private final Map<String, String> inputs = new HashMap<>();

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

    public Map<String, String> getInputs() {
        return inputs;
    }

    /**
     * The activity's record in its room, by which the room lists it.
     */
    public String getData() {
        return id;
    }

    /**
     * The activity's devices, each once.
     */
    public DeviceControl[] getDevices() {
        List<DeviceControl> devices = new ArrayList<>();
        for (DeviceControl device : places) {
            // Skips the empty places, and lists only once a TV that fills both place 0 and place
            // 1.
            if (device != null && !devices.contains(device)) {
                devices.add(device);
            }
        }
        return devices.toArray(new DeviceControl[0]);
    }

    /**
     * The device at the place, or null.
     */
    public DeviceControl getDevice(int place) {
        return place >= 0 && place < places.size() ? places.get(place) : null;
    }

    public void addDevice(DeviceControl device) {
        if (places.isEmpty()) {
            // Only types 1 and 10 may take the picture place; any other first device leaves it
            // null.
            places.add(device.getType() == 1 || device.getType() == 10 ? device : null);
            places.add(device);
        } else if (!places.contains(device)) {
            places.add(device);
        }
    }

    /**
     * Takes the device out of the activity; the picture and main places stay empty.
     */
    public void replaceDevice(DeviceControl device) {
        // Walks backwards so that removing a place does not shift the places still to be checked.
        for (int place = places.size() - 1; place >= 0; place--) {
            if (device.equals(places.get(place))) {
                if (place < 2) {
                    places.set(place, null);
                } else {
                    places.remove(place);
                }
            }
        }
    }
}
