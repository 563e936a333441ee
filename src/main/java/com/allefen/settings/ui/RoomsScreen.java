package com.allefen.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allefen.content.ContentManager;
import com.allefen.controller.BaseFragment;
import com.allefen.data.ContentRoom;

/**
 * Lists the rooms by name.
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
        return list;
    }
}
