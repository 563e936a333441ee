/*
 * Shows the content's room names in a list with an add-room footer. Row positions map straight
 * onto the content's room array, so the names must be rebuilt whenever that array changes, which
 * onResume does. Adding a room starts device setup flagged as a new room; picking a room opens its
 * overview.
 */
package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.content.ContentManager;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.EventTracker;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.ui.R;

/**
 * Lists the rooms by name; a room opens its overview, and "Add a room" sets up a device in a new
 * room.
 */
public class RoomsScreen extends BaseFragment {

    private ArrayAdapter<String> names;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        names = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        View add = inflater.inflate(R.layout.roomoverview_settings_add_row, list, false);
        ((TextView) add.findViewById(R.id.text)).setText(R.string.add_room);
        add.findViewById(R.id.add_btn).setOnClickListener(v -> addRoom());
        list.addFooterView(add, null, false);
        list.setAdapter(names);
        // The room array is read again at click time, and position indexes it directly, which
        // relies on the array still matching the names shown. The footer is not selectable, so it
        // raises no item click.
        list.setOnItemClickListener((parent, row, position, id) -> openRoom(ContentManager.getContent().getRooms()[position]));
        return list;
    }

    /**
     * The rooms as they are now, also after a room was added.
     */
    @Override
    public void onResume() {
        super.onResume();
        names.clear();
        for (ContentRoom room : ContentManager.getContent().getRooms()) {
            names.add(room.getName());
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_rooms_and_remote);
    }

    private void addRoom() {
        Bundle args = new Bundle();
        // Only "new_room" is set; unlike the device list, no room or parent page is passed to
        // setup.
        args.putBoolean("new_room", true);
        EventTracker.startDeviceSetup(false, args);
    }

    /**
     * Opens the room's overview; "oldroom" is the current room, which a deleted room gives way to.
     */
    private void openRoom(ContentRoom room) {
        Bundle args = new Bundle();
        args.putParcelable("room", room);
        args.putParcelable("oldroom", ContentManager.getCurrentRoom());
        FragmentNavigator.addFragment(getActivity(), RoomOverviewFragment.class.getName(), args);
    }
}
