/*
 * Reads a brand and an optional address from a form. On add, it either stores a new live library
 * for a room or builds a device control, wires it into a room and activity, and saves the
 * controls. The inherited bundle steers each branch: "type" picks provider mode, "room" and
 * "new_room" pick the room, and "room_id" names the provider's room. The host activity finishes
 * only after a successful add, while a failed check leaves the form open with an error on the
 * field.
 */
package com.allefen.setup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.control.devices.RokuControl;
import com.allefen.control.devices.SamsungIPDevice2014;
import com.allefen.controller.BaseFragment;
import com.allefen.data.ContentRoom;
import com.allefen.data.Device;
import com.allefen.data.Room;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.FormFactorUtil;

import java.util.UUID;

/**
 * The add-device page: a device of a chosen type and brand, with its address ("ip" or "ip:port")
 * for a network device, joins the room it is given, or the current one. Without a room the room
 * and its first activity are made, as they are for a new room ("new_room"). With "type" "provider"
 * it sets the room's TV provider instead.
 */
public class SetupFragment extends BaseFragment {

    /**
     * Its selected position is stored as the device's type number, so the order of the
     * device_types array matters.
     */
    private Spinner type;
    private EditText brand;
    private EditText address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_setup, container, false);
        type = view.findViewById(R.id.setup_type);
        brand = view.findViewById(R.id.setup_brand);
        address = view.findViewById(R.id.setup_address);
        type.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.device_types)));
        // Starts on position 1, the second device_types entry, which is the type saved unless the
        // user picks another.
        type.setSelection(1);
        // Provider mode uses only the brand field, so the spinner and address are hidden and the
        // hint asks for the provider.
        if (isProviderSetup()) {
            type.setVisibility(View.GONE);
            address.setVisibility(View.GONE);
            brand.setHint(R.string.provider);
        }
        view.findViewById(R.id.setup_add).setOnClickListener(v -> onAdd());
        return view;
    }

    @Override
    protected String getTitle() {
        return getString(isProviderSetup() ? R.string.settings_add_provider : R.string.settings_add_device);
    }

    private boolean isProviderSetup() {
        // Only the exact lowercase "provider" matches; any other or missing "type" means device
        // setup.
        return "provider".equals(bundle.getString("type"));
    }

    private void onAdd() {
        // Trimmed first, so a brand made only of spaces counts as empty and is refused.
        String name = brand.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            brand.setError(getString(R.string.enter_brand));
            return;
        }
        if (isProviderSetup()) {
            // The library's second value is derived from the name, for example "My Cable" becomes
            // "MY CABLE" and then "MY_CABLE"; its first value is a fresh random UUID.
            ContentManager.setLibrary(bundle.getString("room_id"),
                    new LiveLibrary(UUID.randomUUID().toString(), name.toUpperCase().replace(' ', '_'), name));
        } else if (!addDevice(name)) {
            return;
        }
        // Reached after a provider is stored or a device added, and it closes the whole host
        // activity, not just this page.
        getActivity().finish();
    }

    /**
     * Adds the device, then opens the provider page for a room that has no TV provider yet. False
     * when the address has no number for its port.
     */
    private boolean addDevice(String brandName) {
        String[] hostPort = address.getText().toString().trim().split(":");
        String ip = hostPort[0].isEmpty() ? null : hostPort[0];
        boolean roku = "roku".equalsIgnoreCase(brandName);
        int port;
        try {
            port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : roku ? 8060 : 0;
        } catch (NumberFormatException e) {
            address.setError(getString(R.string.enter_address));
            return false;
        }
        // The "room" argument comes first, then the current room unless "new_room" is set; a room
        // still missing is created below.
        RoomControl room = bundle.getParcelable("room");
        if (room == null && !bundle.getBoolean("new_room")) {
            room = ControlManager.instance.getCurrentRoom();
        }
        if (room == null) {
            // A new room is numbered one past the current count (the fourth when three exist) and
            // is registered with ControlManager and as a content room sharing its id.
            int number = ControlManager.instance.getRooms().size() + 1;
            room = new RoomControl(new Room(UUID.randomUUID().toString(), number, getString(R.string.default_room_name)));
            ControlManager.instance.addRoomControl(room);
            ContentManager.addRoom(new ContentRoom(room.getRoom().getId(), room.getRoom().getName(), number, room.getRoom().getId()));
        }
        // The device joins the current activity, so an empty room gets a default activity, made
        // current at index 0.
        if (room.getActivities().isEmpty()) {
            ActivityControl watchTv = new ActivityControl(UUID.randomUUID().toString(), getString(R.string.default_activity_name));
            room.addActivity(watchTv);
            room.setCurrentActivity(watchTv, 0);
        }
        Device device = new Device(UUID.randomUUID().toString(), brandName, type.getSelectedItemPosition(), brandName, null, ip, port);
        // A class is chosen by brand only when there is an address: no ip gives a plain
        // DeviceControl, "roku" gives RokuControl, "samsung" gives SamsungIPDevice2014, and any
        // other brand gives DeviceControl, with case ignored.
        DeviceControl control = ip == null ? new DeviceControl(device)
                : roku ? new RokuControl(device)
                : "samsung".equalsIgnoreCase(brandName) ? new SamsungIPDevice2014(device) : new DeviceControl(device);
        ControlManager.instance.addDevice(control);
        room.getCurrentActivity().addDevice(control);
        // Saved after the device has joined both ControlManager and the activity, so the stored
        // controls include it.
        AppHelper.saveControls();
        // Opens provider setup for a room with no library yet unless the form factor is
        // remote-only; this runs before onAdd finishes the activity.
        if (ContentManager.getLibrary(room.getRoom().getId()) == null && !FormFactorUtil.isRemoteOnly()) {
            AppHelper.startProviderSetup(room.getRoom().getId(), false);
        }
        return true;
    }
}
