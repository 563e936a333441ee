package com.allefen.control;

import com.allefen.apiv2.client.PeelCloud;

/**
 * The app's device controls.
 */
public class ControlManager {

    public static final ControlManager instance = new ControlManager();

    /**
     * Whether the controls can reach the network.
     */
    public static boolean isOnline() {
        return PeelCloud.isNetworkConnected();
    }
}
