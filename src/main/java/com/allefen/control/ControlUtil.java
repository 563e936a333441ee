/*
 * Converts IR command keys to and from the names the user sees, and passes codeset reads and
 * writes on to PeelData.
 */
package com.allefen.control;

import com.allefen.data.PeelData;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.ResultCallback;

import java.util.Map;

/**
 * Names of the IR commands, and the codesets of the local IR code store.
 */
public class ControlUtil {

    /**
     * Commands are keyed with underscores ("Volume_Up"); the user reads them with spaces.
     */
    public static boolean hasDisplayName(String command) {
        // A key with no underscore is already shown as it is.
        return command.indexOf('_') >= 0;
    }

    public static String getDisplayName(String command) {
        // The two conversions undo each other: "Volume_Up" shows as "Volume Up", and "Volume Up"
        // is sent as "Volume_Up".
        return command.replace('_', ' ');
    }

    /**
     * A command given as the user reads it ("Volume Up") is sent under its key ("Volume_Up").
     */
    public static boolean hasIrAlias(String command) {
        // A name with no space is taken to be a key already.
        return command.indexOf(' ') >= 0;
    }

    public static String getIrAlias(String command) {
        return command.replace(' ', '_');
    }

    /**
     * Where the codes the user keeps come from: the local IR code store.
     */
    public static String getIrSource() {
        return "local";
    }

    /**
     * Records the codeset that the user made by keeping a code of the base codeset for the
     * command, and hands its new id to the callback.
     */
    public static void saveCodeset(int baseCodesetId, int brandId, int deviceType, String command, ResultCallback<Integer> callback) {
        PeelData.getData().saveCodeset(baseCodesetId, brandId, deviceType, command, callback);
    }

    public static void getAllIrCodesByCodesetId(int codesetId, ResultCallback<Map<String, IrCodeset>> callback) {
        PeelData.getData().getIrCodes(codesetId, callback);
    }
}
