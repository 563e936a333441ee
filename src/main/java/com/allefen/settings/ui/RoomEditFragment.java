/*
 * Looks up the device named by the "device" argument and appends one text line per non-empty
 * detail to the base page's view. When the arguments allow removal, it also adds a Delete button,
 * which leaves the actual deleting to the room overview it returns to.
 */
package com.allefen.settings.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;

/**
 * A device's page: its name, brand, model, type and the room's provider ("device", "providername").
 * When it is "isRemovable", Delete goes back to the room's overview and deletes the device there.
 */
public class RoomEditFragment extends BaseFragment {

    private static final String LOG_TAG = "com.allefen.settings.ui.RoomEditFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        DeviceControl device = ControlManager.instance.getDevice(bundle.getString("device"));
        // An unknown device leaves the page with only what the base view shows.
        if (device == null) {
            return view;
        }
        for (String line : new String[]{device.getDevice().getName(), device.getBrand(), device.getModelNumber(),
                AppHelper.getDeviceTypeName(getActivity(), device.getType()), bundle.getString("providername")}) {
            // Empty or null details are skipped, so a device with no model number shows one line
            // fewer.
            if (!TextUtils.isEmpty(line)) {
                TextView text = new TextView(getActivity());
                text.setText(line);
                view.addView(text);
            }
        }
        if (bundle.getBoolean("isRemovable")) {
            Button delete = new Button(getActivity());
            delete.setText(R.string.delete);
            delete.setOnClickListener(v -> delete(device));
            view.addView(delete);
        }
        return view;
    }

    private void delete(DeviceControl device) {
        FragmentActivity activity = getActivity();
        // Going back first makes the previous page current. The dialog is shown only if that page
        // really is a RoomOverviewFragment; otherwise nothing is deleted.
        FragmentNavigator.goBack(LOG_TAG, activity);
        Fragment overview = FragmentNavigator.getCurrentFragment(activity);
        if (overview instanceof RoomOverviewFragment) {
            ((RoomOverviewFragment) overview).showDeleteDeviceDialog(device);
        }
    }
}
