/*
 * Gives SetupFragment an activity of its own, passing the inherited bundle along so the setup
 * arguments reach the form.
 */
package com.allefen.setup;

import android.os.Bundle;

import com.allefen.controller.FragmentNavigator;
import com.allefen.main.MainActivity;

/**
 * Hosts device setup: shows SetupFragment with the activity's bundle.
 */
public class DeviceSetupActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Placed after super.onCreate, so the activity is set up before a fragment is attached to
        // it.
        FragmentNavigator.setFragment(this, SetupFragment.class.getName(), bundle);
    }
}
