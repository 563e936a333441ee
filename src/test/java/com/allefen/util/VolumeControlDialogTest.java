/*
 * Shows VolumeControlDialog for a single soundbar device against ControlManager's activity a1 and
 * current room, then checks its list rows and what the callback receives. The callback records
 * success and result as one string, using the device id when the result is a DeviceControl. A
 * successful pick therefore reads "true 8" and a cancel "false null".
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.IrRoom;
import com.allefen.data.Device;
import com.allefen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VolumeControlDialogTest {

    private final List<String> calls = new ArrayList<>();
    private final TaskRunner.TaskCallback<Object> callback = new TaskRunner.TaskCallback<Object>() {
        @Override
        public void run() {
            calls.add(success + " " + (result instanceof DeviceControl ? ((DeviceControl) result).getId() : result));
        }
    };

    private AlertDialog show(Activity activity, IrRoom room) {
        ArrayList<DeviceControl> devices = new ArrayList<>();
        // Device id "8" is what the callback reports when this device is chosen.
        devices.add(new DeviceControl(new Device("8", "Soundbar", 13, "Acme", "S1", null, 0)));
        Bundle args = new Bundle();
        // The arguments carry an empty codeset list and canLearn set to true.
        args.putString("codesetlist", "[]");
        args.putBoolean("canLearn", true);
        new VolumeControlDialog(activity, ControlManager.instance.getActivity("a1"), devices, room.tv, "Watch TV",
                true, args, null, callback).show(ControlManager.instance.getCurrentRoom());
        // Idles so the dialog is shown before the newest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void okHandsTheSelectionOnAndCancelFails() {
        IrRoom room = new IrRoom();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(activity, room);
        ListView list = dialog.findViewById(R.id.activities_lv);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('|');
        }
        // Rows run soundbar, Den TV, then the two code options.
        assertEquals("Soundbar|Den TV|Test other codes|Learn the code from your remote|", rows.toString());
        // Clicking the first row selects the soundbar before OK hands it on.
        list.getAdapter().getView(0, null, list).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[true 8]", calls.toString());

        calls.clear();
        // Cancel on a new dialog reports failure with a null result.
        show(activity, room).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false null", calls.get(0));
    }
}
