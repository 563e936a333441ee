/*
 * A device control for a UPnP renderer, holding the control paths of its two services for
 * subclasses to set.
 */
package com.allefen.control.devices;

import com.allefen.control.DeviceControl;
import com.allefen.data.Device;

/**
 * A UPnP media renderer, controlled through its rendering control and AV transport services.
 */
public class MediaRenderer extends DeviceControl {

    protected String renderingControlPath;
    protected String avTransportControlPath;

    public MediaRenderer(Device device) {
        super(device);
    }

    /**
     * uuid and deviceCode fill the brand and model of the Device record.
     */
    public MediaRenderer(int id, String name, boolean ipControl, String ip, int port, String uuid, String deviceCode) {
        super(id, name, ipControl, ip, port, uuid, deviceCode);
    }
}
