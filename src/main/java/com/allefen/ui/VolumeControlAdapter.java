/*
 * Backs a single-choice list whose positions cover the devices first and the extras after. Tapping
 * a device moves the selection and redraws the list. Tapping an option may open a page from the
 * current activity, then reports the option to the callback. getSelection lets the dialog read the
 * choice back.
 */
package com.allefen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.allefen.config.AppConfig;
import com.allefen.control.ActivityControl;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.controller.FragmentNavigator;
import com.allefen.settings.ui.IrCodesetTestFragment;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.util.AppHelper;
import com.allefen.util.PeelConstants.VolumeControlOtherOptions;
import com.allefen.util.TaskRunner;

import java.util.List;

/**
 * The rows of the volume control dialog: the devices, one of which is the selection, then the
 * extra options. An option is acted on when it is tapped (the IR code test with the arguments,
 * device setup) and handed to the callback.
 */
public class VolumeControlAdapter extends BaseAdapter {

    /**
     * Held by reference, and counts and positions are recomputed from its size on every call, so
     * changes need notifyDataSetChanged.
     */
    private final List<DeviceControl> devices;
    private final List<VolumeControlOtherOptions> extras;
    private final Bundle args;
    private final TaskRunner.TaskCallback callback;
    /**
     * The only state that changes; getView compares it by identity.
     */
    private DeviceControl selection;

    /**
     * selectedIndex, when not -1, picks the device selected at first in place of selected.
     */
    public VolumeControlAdapter(Context context, ActivityControl activity, int selectedIndex, List<DeviceControl> devices,
                                List<VolumeControlOtherOptions> extras, Bundle args, DeviceControl selected,
                                RoomControl room, TaskRunner.TaskCallback callback) {
        this.devices = devices;
        this.extras = extras;
        this.args = args;
        this.callback = callback;
        // With three devices, index 2 picks the third device, while -1 or 5 falls back to
        // selected.
        this.selection = selectedIndex >= 0 && selectedIndex < devices.size() ? devices.get(selectedIndex) : selected;
    }

    public DeviceControl getSelection() {
        return selection;
    }

    @Override
    public int getCount() {
        // Two devices and three extras, for example, give five rows.
        return devices.size() + extras.size();
    }

    @Override
    public Object getItem(int position) {
        // With two devices, position 3 maps to extras.get(1).
        return position < devices.size() ? devices.get(position) : extras.get(position - devices.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the cast holds because every row this adapter
        // makes comes from the platform single-choice layout.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        Object item = getItem(position);
        if (item instanceof DeviceControl) {
            DeviceControl device = (DeviceControl) item;
            // A device without a name shows its brand, a space and its type's display name
            // instead.
            row.setText(device.getDevice().getName() != null ? device.getDevice().getName()
                    : device.getBrand() + " " + AppHelper.getDeviceTypeName(parent.getContext(), device.getType()));
            // Only the very object held in selection shows checked.
            row.setChecked(device == selection);
        } else {
            row.setText(optionText((VolumeControlOtherOptions) item));
            row.setChecked(false);
        }
        // A new listener is set on every bind, so a recycled row acts on its current item.
        row.setOnClickListener(v -> onRowClicked(item));
        return row;
    }

    /**
     * Any option other than ADD_DEVICE and TEST_IR shows the learn text.
     */
    private int optionText(VolumeControlOtherOptions option) {
        switch (option) {
            case ADD_DEVICE:
                return R.string.add_device;
            case TEST_IR:
                return R.string.test_ir;
            default:
                return R.string.learn_ir;
        }
    }

    private void onRowClicked(Object item) {
        if (item instanceof DeviceControl) {
            selection = (DeviceControl) item;
            // Device taps only change the selection and redraw; they never reach the callback.
            notifyDataSetChanged();
            return;
        }
        // Pages open from the activity AppConfig reports as current, not the list's context. With
        // none, or with a non-FragmentActivity for the IR test, nothing opens but the callback
        // still runs.
        Activity current = AppConfig.getCurrentActivity();
        if (item == VolumeControlOtherOptions.TEST_IR && current instanceof FragmentActivity) {
            FragmentNavigator.addFragment((FragmentActivity) current, IrCodesetTestFragment.class.getName(), args);
        } else if (item == VolumeControlOtherOptions.ADD_DEVICE && current != null) {
            current.startActivity(new Intent(current, DeviceSetupActivity.class));
        }
        if (callback != null) {
            // Reports true with the tapped option, alike for TEST_IR, ADD_DEVICE and every other
            // option.
            callback.execute(true, item, null);
        }
    }
}
