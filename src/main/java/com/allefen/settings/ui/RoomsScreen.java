package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allefen.content.ContentManager;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;

/**
 * Lists the rooms by name; a room opens its overview.
 */
public class RoomsScreen extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        ArrayAdapter<String> names = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (ContentRoom room : ContentManager.getContent().getRooms()) {
            names.add(room.getName());
        }
        list.setAdapter(names);
        list.setOnItemClickListener((parent, row, position, id) -> openRoom(ContentManager.getContent().getRooms()[position]));
        return list;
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
