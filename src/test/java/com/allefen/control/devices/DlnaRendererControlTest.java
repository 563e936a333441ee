/*
 * Checks that both DlnaRendererControl constructors, the one taking a Device record and the one
 * taking address fields, set the same fixed rendering-control and AV-transport control paths on
 * the MediaRenderer.
 */
package com.allefen.control.devices;

import static org.junit.Assert.assertEquals;

import com.allefen.data.Device;

import org.junit.Test;

public class DlnaRendererControlTest {

    @Test
    public void bothConstructorsEndWithTheFixedControlPaths() {
        MediaRenderer fromRecord = new DlnaRendererControl(new Device("3", "Speaker", 0, null, null, "127.0.0.1", 1400));
        MediaRenderer fromAddress = new DlnaRendererControl(3, "Speaker", false, "127.0.0.1", 1400, "uuid:1", "code");

        // The fields are read through the MediaRenderer type, so the check covers whatever those
        // fields hold after either constructor has run.
        for (MediaRenderer renderer : new MediaRenderer[] {fromRecord, fromAddress}) {
            assertEquals("/MediaRenderer/RenderingControl/Control", renderer.renderingControlPath);
            assertEquals("/MediaRenderer/AVTransport/Control", renderer.avTransportControlPath);
        }
    }
}
