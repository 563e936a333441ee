/*
 * Holds the preference key for the rating prompt and the extra choices offered by the volume
 * control dialog.
 */
package com.allefen.util;

public class PeelConstants {

    public static final String KEY_GLAD_TO_RATE = "glad_to_rate";

    /**
     * What the volume control dialog offers besides the room's devices.
     */
    public enum VolumeControlOtherOptions {
        ADD_DEVICE, TEST_IR, LEARN_IR
    }
}
