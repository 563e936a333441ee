/*
 * Keeps IR codes in a SQLite database with two tables: ir_codes, one row per codeset and function
 * name, and codesets, the codesets made from a base one. getData hands out one shared store. Each
 * public method runs its query on the calling thread and then posts its result, or null on a
 * SQLite failure, through reply. saveCodeset picks the id for a new codeset, updateNewIrCodes can
 * store codes under that id, and updateCodeSetIdForDevice points a device at it.
 */
package com.allefen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.config.AppConfig;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.ir.model.IrCodeset;
import com.allefen.util.AppHelper;
import com.allefen.util.Logger;
import com.allefen.util.ResultCallback;
import com.allefen.util.TaskRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The local IR code store: the codes of each codeset by function, and the codesets the user made
 * by keeping a tested code. Each call hands its result to its callback on the UI thread, null when
 * it failed.
 */
public class PeelData extends SQLiteOpenHelper {

    private static final String LOG_TAG = "com.allefen.data.PeelData";

    /**
     * The one shared instance, which getData replaces when the app context changes.
     */
    private static PeelData data;

    private final Context context;

    /**
     * The store of the running app.
     */
    public static synchronized PeelData getData() {
        // Reopens the store when the app context differs from the one it was built with. The old
        // helper is closed first so its database connection is not left open.
        if (data == null || data.context != AppConfig.getAppContext()) {
            if (data != null) {
                data.close();
            }
            data = new PeelData(AppConfig.getAppContext());
        }
        return data;
    }

    private PeelData(Context context) {
        // Schema version 1; because onUpgrade does nothing, a higher version here would leave the
        // tables as they are.
        super(context, "ir_codes.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on codeset id and function name allows one code per command in a
        // codeset, and putCode relies on it to overwrite.
        db.execSQL("CREATE TABLE ir_codes (codeset_id INTEGER, function_name TEXT, function_id TEXT, ir_code TEXT,"
                + " frequency TEXT, ues INTEGER, is_input TEXT, PRIMARY KEY (codeset_id, function_name))");
        db.execSQL("CREATE TABLE codesets (id INTEGER PRIMARY KEY, base_id INTEGER, brand_id INTEGER,"
                + " device_type INTEGER, command TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static <T> void reply(ResultCallback<T> callback, T result) {
        // A null callback means the caller wants no result; otherwise the result is posted through
        // TaskRunner rather than called directly.
        if (callback != null) {
            TaskRunner.post(LOG_TAG, "ir store result", () -> callback.execute(result));
        }
    }

    private void putCode(SQLiteDatabase db, int codesetId, String command, IrCodeset code) {
        ContentValues values = new ContentValues();
        values.put("codeset_id", codesetId);
        values.put("function_name", command);
        values.put("function_id", code.getFunctionId());
        values.put("ir_code", code.getIrCode());
        // The frequency comes from the code's UES data; a code without UES data stores null.
        values.put("frequency", code.getUesData() == null ? null : code.getUesData().getFrequency());
        values.put("ues", code.getUes());
        values.put("is_input", code.getInputFlag());
        // CONFLICT_REPLACE overwrites the row with the same codeset id and function name, so
        // saving a command twice keeps only the second code.
        db.insertWithOnConflict("ir_codes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps the code for the command in the codeset.
     */
    public void updateIrCodeByCommand(int codesetId, int ues, String command, IrCodeset code, ResultCallback<String> callback) {
        try {
            putCode(getWritableDatabase(), codesetId, command, code);
            reply(callback, "codeset " + codesetId + " " + command + " updated");
        } catch (SQLiteException e) {
            Logger.error(LOG_TAG, "updateIrCodeByCommand", e);
            reply(callback, null);
        }
    }

    /**
     * Keeps the codes under the new codeset id; the old one and the command are for the log.
     */
    public void updateNewIrCodes(int oldCodesetId, int newCodesetId, int ues, String command, Map<String, IrCodeset> codes, ResultCallback<String> callback) {
        Logger.debug(LOG_TAG, "codes of " + oldCodesetId + " as " + newCodesetId + " for " + command);
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers all the codes. If any insert fails, endTransaction runs without
        // setTransactionSuccessful and rolls every code back. Example: with three codes and a
        // failure on the third, none of the three is kept.
        db.beginTransaction();
        try {
            for (Map.Entry<String, IrCodeset> code : codes.entrySet()) {
                putCode(db, newCodesetId, code.getKey(), code.getValue());
            }
            // Marks the work to be committed; the commit itself happens in endTransaction in the
            // finally block, after the callback has been posted.
            db.setTransactionSuccessful();
            reply(callback, "codeset " + newCodesetId + " saved");
        } catch (SQLiteException e) {
            Logger.error(LOG_TAG, "updateNewIrCodes", e);
            reply(callback, null);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The device uses the new codeset from now on, also after the next start.
     */
    public void updateCodeSetIdForDevice(String deviceId, int oldCodesetId, int newCodesetId) {
        // Looks the device up among the controls; an unknown id changes nothing and saves nothing.
        DeviceControl device = ControlManager.instance.getDevice(deviceId);
        Logger.debug(LOG_TAG, "device " + deviceId + " codeset " + oldCodesetId + " -> " + newCodesetId);
        if (device != null) {
            device.getDevice().setCodesetId(newCodesetId);
            // Saves the controls so the new codeset id survives a restart.
            AppHelper.saveControls();
        }
    }

    /**
     * The codes of the codeset by command; empty when the store has none.
     */
    public void getIrCodes(int codesetId, ResultCallback<Map<String, IrCodeset>> callback) {
        Map<String, IrCodeset> codes = new HashMap<>();
        // The columns come back in the order the IrCodeset constructor below reads them: name,
        // function id, code, UES, frequency, input flag.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT function_name, function_id, ir_code, ues, frequency, is_input"
                + " FROM ir_codes WHERE codeset_id = ?", new String[]{String.valueOf(codesetId)})) {
            while (c.moveToNext()) {
                // The function name serves as both the map key and the code's function name, and
                // the codeset id becomes the code's string id.
                codes.put(c.getString(0), new IrCodeset(String.valueOf(codesetId), c.getString(0), c.getString(1),
                        c.getString(2), c.getInt(3), c.getString(4), c.getString(5)));
            }
        } catch (SQLiteException e) {
            Logger.error(LOG_TAG, "getIrCodes", e);
            // A failed query returns null instead of a partial map, so the caller can tell a
            // failure from an empty codeset.
            codes = null;
        }
        reply(callback, codes);
    }

    /**
     * Records a codeset made from the base one for the command, under a new id that no codeset in
     * the store has.
     */
    public void saveCodeset(int baseCodesetId, int brandId, int deviceType, String command, ResultCallback<Integer> callback) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT MAX(id) FROM (SELECT codeset_id AS id FROM ir_codes"
                + " UNION SELECT id FROM codesets)", null)) {
            // The new id is one above both the base id and the highest id in either table, so it
            // clashes with no stored codeset. Example: base 1000 with highest stored 1005 gives
            // 1006; base 1000 with highest stored 900 gives 1001.
            int id = Math.max(baseCodesetId, c.moveToFirst() ? c.getInt(0) : 0) + 1;
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("base_id", baseCodesetId);
            values.put("brand_id", brandId);
            values.put("device_type", deviceType);
            values.put("command", command);
            // insertOrThrow raises a SQLiteException on failure, which reaches the catch and
            // replies null, so the caller never gets an id that was not recorded.
            getWritableDatabase().insertOrThrow("codesets", null, values);
            reply(callback, id);
        } catch (SQLiteException e) {
            Logger.error(LOG_TAG, "saveCodeset", e);
            reply(callback, null);
        }
    }
}
