/*
 * Shows the current room's devices as brand plus device-type name in a plain list, with a footer
 * row whose button starts device setup for that room. The list is refilled in onResume, so devices
 * added by the setup activity appear when the user comes back.
 */
package com.allefen.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.controller.BaseFragment;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;

/**
 * Lists the current room's devices; "Add a device" sets up one more in the room.
 */
public class DeviceListFragment extends BaseFragment {

    /**
     * Created in onCreateView and cleared and refilled in onResume, which always runs after it.
     */
    private ArrayAdapter<String> names;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        ListView list = new ListView(getActivity());
        names = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        View add = inflater.inflate(R.layout.roomoverview_settings_add_row, list, false);
        ((TextView) add.findViewById(R.id.text)).setText(R.string.settings_add_device);
        // The room is captured when the view is built, so setup always targets the room that was
        // current then.
        add.findViewById(R.id.add_btn).setOnClickListener(v -> addDevice(room));
        // The footer is added as not selectable, so only its button reacts.
        list.addFooterView(add, null, false);
        list.setAdapter(names);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        names.clear();
        for (DeviceControl device : ControlManager.getDevices(ControlManager.instance.getCurrentRoom())) {
            names.add(device.getBrand() + " " + AppHelper.getDeviceTypeName(getActivity(), device.getType()));
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.remotes);
    }

    private void addDevice(RoomControl room) {
        Bundle args = new Bundle();
        args.putString("parentClazz", SettingsActivity.class.getName());
        // Insight context 105 is passed for setup started from this list. All values travel inside
        // one "bundle" extra rather than as separate intent extras.
        args.putInt("insightcontext", 105);
        args.putParcelable("room", room);
        args.putString("type", "displayAddDevice");
        startActivity(new Intent(getActivity(), DeviceSetupActivity.class).putExtra("bundle", args));
    }
}
