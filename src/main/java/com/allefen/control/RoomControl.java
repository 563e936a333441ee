/*
 * Couples a saved Room with the live activity controls that ControlManager builds for it, and
 * tracks which activity is current and its on/off state. When activities are added, the room's own
 * list of activity ids is kept in step. Parcelling writes only the room id, and reading looks that
 * id up in ControlManager.instance. Both sides therefore share one object, and a room that is not
 * registered there comes back as null.
 */
package com.allefen.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.allefen.data.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * A room and its activities, with the activity that is current. A RoomControl travels in bundles
 * by its room's id and comes back as the same control from ControlManager.
 */
public class RoomControl implements Parcelable {

    private final Room room;
    private final List<ActivityControl> activities = new ArrayList<>();
    private ActivityControl currentActivity;
    /**
     * 0 means the current activity is off; it is set along with the activity or on its own.
     */
    private int activityState;
    private boolean powerOnAllowed = true;

    /**
     * Whether the room has any device.
     */
    public class DeviceState {
        /**
         * Being an inner class, it reads the room's activity list as it is at each call.
         */
        public boolean hasDevices() {
            for (ActivityControl activity : activities) {
                if (activity.getDevices().length > 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public RoomControl(Room room) {
        this.room = room;
    }

    public Room getRoom() {
        return room;
    }

    public List<ActivityControl> getActivities() {
        return activities;
    }

    public void addActivity(ActivityControl activity) {
        activities.add(activity);
        // Keeps the id list free of repeats when an activity is added again.
        if (!room.getActivities().contains(activity.getId())) {
            room.getActivities().add(activity.getId());
        }
    }

    public void removeActivity(ActivityControl activity) {
        activities.remove(activity);
        if (currentActivity == activity) {
            // If the removed activity was current, none is current afterwards; nothing picks
            // another.
            currentActivity = null;
        }
    }

    public boolean hasSingleActivity() {
        return activities.size() == 1;
    }

    public ActivityControl getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Makes the activity current, in the given state (0: off).
     */
    public void setCurrentActivity(ActivityControl activity, int state) {
        currentActivity = activity;
        activityState = state;
    }

    /**
     * The state of the current activity: 0 when it is off.
     */
    public void setActivityState(int state) {
        activityState = state;
    }

    public DeviceState getDeviceState() {
        return new DeviceState();
    }

    /**
     * Whether starting an activity may power the room's devices on.
     */
    public boolean isPowerOnAllowed() {
        return powerOnAllowed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(room.getId());
    }

    public static final Creator<RoomControl> CREATOR = new Creator<RoomControl>() {
        @Override
        public RoomControl createFromParcel(Parcel in) {
            // Null when ControlManager holds no room with this id, for example after the room was
            // removed.
            return ControlManager.instance.getRoomControl(in.readString());
        }

        @Override
        public RoomControl[] newArray(int size) {
            return new RoomControl[size];
        }
    };
}
