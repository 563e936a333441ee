/*
 * Deletes a room's devices by removing from ControlManager each device that ControlManager lists
 * for the room; nothing else about the room changes here.
 */
package com.allefen.ui.helper;

import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;

public class RoomHelper {

    /**
     * Forgets the devices of the room; its activities and control go once another room is current.
     */
    public static void deleteRoom(RoomControl room) {
        for (DeviceControl device : ControlManager.getDevices(room)) {
            ControlManager.instance.removeDevice(device);
        }
    }
}
