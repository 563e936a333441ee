/*
 * Judges the setup state from ControlManager's current room and that room's devices, read afresh
 * at each call.
 */
package com.allefen.util;

import com.allefen.control.ControlManager;
import com.allefen.control.RoomControl;

/**
 * The state of device setup.
 */
public class SetupUtils {

    /**
     * Whether setup is still to be done: there is no current room, or it has no device yet.
     */
    public static boolean isSetupPending() {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        return room == null || !room.getDeviceState().hasDevices();
    }
}
