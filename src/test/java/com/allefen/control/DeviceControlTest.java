/*
 * Checks that an IR command is refused both when the phone has no consumer IR service and when the
 * device has no code for the command. Each refusal reports the same two notifier events, and
 * nothing is transmitted.
 */
package com.allefen.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.allefen.data.Device;
import com.allefen.ir.model.IrCodeset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    @Test
    public void irCommandWithoutEmitterOrCodeIsRefused() {
        List<Integer> events = new ArrayList<>();
        DeviceControl.Notifier.Listener listener = (event, control, data, key) -> events.add(event);
        DeviceControl.notifier.register(listener);
        // This device holds a codeset for Power, so the first refusal can only come from the
        // missing emitter.
        DeviceControl tv = new DeviceControl(new Device("9", "TV", 1, "Acme", "X", null, 0));
        tv.getDevice().updateCommand("Power", new IrCodeset("1", "Power", "1", "10,20", 0, "38000", "N"));
        // Marks the IR service as unavailable; IrRoom's constructor later makes it available again
        // for the second case.
        ShadowServiceManager.setServiceAvailability(Context.CONSUMER_IR_SERVICE, false);
        assertFalse(tv.sendCommandWithDelay("Power", -1));

        IrRoom room = new IrRoom();
        // The emitter now exists, but Mute is not among the IrRoom TV's codes.
        assertFalse(room.tv.sendCommandWithDelay("Mute", -1));
        DeviceControl.notifier.unregister(listener);
        // Each refused command notified 30 and then 25, giving four events in all.
        assertEquals("[30, 25, 30, 25]", events.toString());
        assertEquals(0, room.sent.size());
    }
}
