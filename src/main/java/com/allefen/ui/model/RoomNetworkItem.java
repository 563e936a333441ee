package com.allefen.ui.model;

/**
 * The Wi-Fi network a room was set up on.
 */
public class RoomNetworkItem {

    private String wifiSSID;

    public RoomNetworkItem(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }
}
