/*
 * Acts as the phone's consumer IR service and records every transmit call instead of sending
 * anything. Its constructor also fills process-wide state: it registers the binder service, stores
 * the TV's codes on the device and in PeelData, and adds the TV and the room to
 * ControlManager.instance. Building one therefore changes what other code in the same test sees.
 */
package com.allefen.control;

import android.content.Context;
import android.hardware.IConsumerIrService;

import com.allefen.data.Device;
import com.allefen.data.PeelData;
import com.allefen.data.Room;
import com.allefen.ir.model.IrCodeset;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A room "Den" with the activity "Watch TV" (a1) of an IR TV (7, codeset 100, stored), and the
 * phone's IR emitter: Robolectric has no consumer IR service, so this one records what is sent.
 */
public class IrRoom extends IConsumerIrService.Stub {

    /**
     * Each entry has the form frequency, a colon, then Arrays.toString of the pattern.
     */
    public final List<String> sent = new ArrayList<>();
    public final DeviceControl tv = new DeviceControl(new Device("7", "Den TV", 1, "Acme", "X1", null, 0));

    public IrRoom() {
        // The binder is registered and then marked available; this undoes any earlier
        // setServiceAvailability(false) made in the same test.
        ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, this);
        ShadowServiceManager.setServiceAvailability(Context.CONSUMER_IR_SERVICE, true);
        Map<String, IrCodeset> codes = new HashMap<>();
        for (String command : Arrays.asList("Power", "HDMI1", "HDMI2")) {
            // The pattern is "9000," followed by the command's length, so all three commands get
            // "9000,5", because each name has five characters.
            codes.put(command, new IrCodeset("100", command, command, "9000," + command.length(), 1, "38000", "N"));
        }
        tv.getDevice().setCommands(100, codes);
        // The same codes are also stored in the shared PeelData under codeset 100, so lookups
        // outside the device can find them.
        PeelData.getData().updateNewIrCodes(0, 100, 1, null, codes, null);
        ActivityControl watch = new ActivityControl("a1", "Watch TV");
        watch.addDevice(tv);
        RoomControl room = new RoomControl(new Room("r1", 1, "Den"));
        room.addActivity(watch);
        ControlManager.instance.addDevice(tv);
        ControlManager.instance.addRoomControl(room);
    }

    @Override
    public boolean hasIrEmitter() {
        return true;
    }

    @Override
    public void transmit(String packageName, int frequency, int[] pattern) {
        sent.add(frequency + ":" + Arrays.toString(pattern));
    }

    @Override
    public int[] getCarrierFrequencies() {
        // Two carrier frequencies are reported; transmit does not check the frequency it is given
        // against them.
        return new int[]{30000, 60000};
    }
}
