/*
 * Shows a volume control chooser that lists devices plus extra options (add device, test IR, learn
 * IR) and reports the outcome through a TaskRunner callback. show builds the option list and hands
 * off to the UI thread. There showDialog either builds a new AlertDialog or refills one passed in.
 * OK returns the adapter's selection with success true, while the cancel buttons and dismissals
 * report false. The notifyOnDismiss flag keeps the dismissal that follows OK from also reporting
 * failure.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.allefen.config.AppConfig;
import com.allefen.control.ActivityControl;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.ui.R;
import com.allefen.ui.VolumeControlAdapter;

import java.util.ArrayList;

public class VolumeControlDialog {
    private static final String TAG = "com.allefen.util.VolumeControlDialog";

    /**
     * While true, every dismissal reports failure to the callback; only OK (onPositiveClick or
     * onConfirmClick) clears it.
     */
    private boolean notifyOnDismiss = true;
    private ArrayList<DeviceControl> devices;
    private DeviceControl device, selectedDevice;
    private String message;
    private boolean troubleshoot;
    private Bundle args;
    private Context context;
    private ActivityControl roomActivity;
    private TaskRunner.TaskCallback callback;
    private AlertDialog dialog;

    /**
     * Given to the adapter only when this class builds its own dialog; after the base execute runs
     * it closes the dialog, and that dismissal in turn reaches onDismissed.
     */
    TaskRunner.TaskCallback dismissCallback = new TaskRunner.TaskCallback() {

        @Override
        public void execute(boolean success, Object resp, String msg) {
            super.execute(success, resp, msg);
            dismiss();
        }

    };

    public VolumeControlDialog(Context context, ActivityControl roomActivity,
                               ArrayList<DeviceControl> devices, DeviceControl device, String msg,
                               boolean troubleshoot, Bundle args, AlertDialog dialog, TaskRunner.TaskCallback callback) {
        this.devices = devices;
        this.device = device;
        this.message = msg;
        this.troubleshoot = troubleshoot;
        this.args = args;
        this.context = context;
        this.roomActivity = roomActivity;
        this.callback = callback;
        this.dialog = dialog;
    }

    /**
     * The given device is appended to the list passed to the constructor, so calling show twice
     * adds it twice; with no device, ADD_DEVICE is offered instead. When troubleshoot is set, args
     * must be non-null: TEST_IR needs a non-empty codesetlist string and LEARN_IR needs canLearn
     * set to true.
     */
    public void show(final RoomControl room) {
        final ArrayList<PeelConstants.VolumeControlOtherOptions> extras = new ArrayList<>();
        if (device == null){
            extras.add(PeelConstants.VolumeControlOtherOptions.ADD_DEVICE);
        } else {
            devices.add(device);
        }
        if (troubleshoot) {
            if (!TextUtils.isEmpty(args.getString("codesetlist"))) {
                extras.add(PeelConstants.VolumeControlOtherOptions.TEST_IR);
            }
            if (args.getBoolean("canLearn", false)) {
                extras.add(PeelConstants.VolumeControlOtherOptions.LEARN_IR);
            }
        }
        TaskRunner.runOnUiThread(TAG, "", () -> showDialog(extras, room));
    }

    private void showDialog(ArrayList<PeelConstants.VolumeControlOtherOptions> extras, RoomControl room) {
        // Inflation and the builder use the current activity rather than the stored context; if no
        // activity is current or it is finishing, nothing is shown and the callback is never
        // called.
        final Activity activity = AppConfig.getCurrentActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.control_change_room, null);
        ListView lv = (ListView) view.findViewById(R.id.activities_lv);
        // The selected device is read once here, so a later setSelectedDevice call does not reach
        // this adapter.
        VolumeControlAdapter adapter = new VolumeControlAdapter(context, roomActivity, -1, devices, extras, args, getSelectedDevice(), room, dialog == null ? dismissCallback : callback);
        lv.setAdapter(adapter);

        // A null dialog, at first or after dismiss, means a new one is built with its buttons
        // wired to onPositiveClick and onNegativeClick. A dialog supplied by the caller keeps its
        // object but gets new content and buttons wired to onConfirmClick and onCancelClick.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);
            dialog = builder.setTitle(troubleshoot ? R.string.troubleshoot_vol_control_dialog_title : R.string.vol_control_dialog_title)
                    .setMessage(String.format(context.getString(R.string.vol_control_dialog_msg), message))
                    .setPositiveButton(R.string.ok, (dialog, which) -> onPositiveClick(adapter, dialog, which))
                    .setNegativeButton(R.string.vod_cancel, (dialog, which) -> onNegativeClick(dialog, which))
                    .create();
        } else {
            dialog.setView(view);
            dialog.setTitle(troubleshoot ? R.string.troubleshoot_vol_control_dialog_title : R.string.vol_control_dialog_title);
            dialog.setMessage(String.format(context.getString(R.string.vol_control_dialog_msg), message));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, StringUtil.getString(R.string.ok),
                    (dialog1, which) -> onConfirmClick(adapter, dialog1, which));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringUtil.getString(R.string.vod_cancel),
                    (dialog1, which) -> onCancelClick(dialog1, which));
        }
        dialog.setCanceledOnTouchOutside(true);
        // Set on both paths, so any dismissal, including a tap outside, reaches onDismissed.
        dialog.setOnDismissListener(d -> onDismissed(d));
        // A supplied dialog that is already showing is updated in place instead of being shown
        // again.
        if (!dialog.isShowing()) {
            DialogUtils.show(dialog);
        }
    }


    private void onNegativeClick(DialogInterface dialog, int which) {
        callback.execute(false, null, null);
    }

    private void onPositiveClick(VolumeControlAdapter adapter, DialogInterface dialog, int which) {
        // Cleared before the callback so the dismissal that follows the OK click does not also
        // report failure.
        notifyOnDismiss = false;
        callback.execute(true, adapter != null ? adapter.getSelection() : null, null);
    }

    private void onConfirmClick(VolumeControlAdapter adapter, DialogInterface dialog, int which) {
        notifyOnDismiss = false;
        callback.execute(true, adapter != null ? adapter.getSelection() : null, null);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        // Turns failure reporting back on in case an earlier confirm had cleared it.
        notifyOnDismiss = true;
        callback.execute(false, null, null);
    }

    private void onDismissed(DialogInterface dialog) {
        if (notifyOnDismiss) {
            callback.execute(false, null, null);
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Dropping the reference makes the next showDialog build a fresh dialog; if the dialog
            // is not showing, nothing happens and the reference is kept.
            dialog = null;
        }
    }

    public void setSelectedDevice(DeviceControl selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public DeviceControl getSelectedDevice() {
        return selectedDevice;
    }

}
