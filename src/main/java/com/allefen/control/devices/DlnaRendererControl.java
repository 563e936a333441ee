package com.allefen.control.devices;

import com.allefen.data.Device;

/**
 * DLNA media renderer with fixed control paths
 */
public class DlnaRendererControl extends MediaRenderer {

    public DlnaRendererControl(Device device) {
        super(device);

        // Both constructors call this after super, so these fixed paths replace whatever the base
        // constructor left in the fields.
        setControlPaths();
    }

    public DlnaRendererControl(int id, String name, boolean ipControl, String address, int port, String uuid, String deviceCode) {
        super(id, name, true, address, port, uuid, deviceCode);

        setControlPaths();
    }

    /**
     * Set the rendering control and AV transport control paths
     */
    private void setControlPaths() {

        renderingControlPath = "/MediaRenderer/RenderingControl/Control";
        avTransportControlPath = "/MediaRenderer/AVTransport/Control";

    }
}
