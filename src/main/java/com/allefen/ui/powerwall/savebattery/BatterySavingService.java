/*
 * Runs once per start command. onStartCommand checks the saving type, then fullSave runs four
 * steps in a fixed order through save. save records each step's text in BatteryUtil and adds up
 * the minutes of the steps that changed something, and the report page then reads those results.
 * Results from an earlier run are cleared first, and free memory is sampled before and after the
 * steps.
 */
package com.allefen.ui.powerwall.savebattery;

import android.app.ActivityManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.Formatter;

import com.allefen.ui.R;
import com.allefen.util.BatteryUtil;
import com.allefen.util.Logger;

import java.util.function.Supplier;

/**
 * Saves battery when started with KEY_SAVING_TYPE FullSave: it turns Bluetooth off, switches the
 * ringer from vibrate to ring, lowers the screen brightness and closes the other apps' background
 * services. It stores in BatteryUtil what each step changed, the time that gains and any memory
 * freed, then shows BatteryReportActivity.
 */
public class BatterySavingService extends Service {

    private static final String LOG_TAG = "com.allefen.ui.powerwall.savebattery.BatterySavingService";
    public static final String KEY_SAVING_TYPE = "KEY_SAVING_TYPE";
    /**
     * The brightness a save leaves the screen at, of 255 (40%).
     */
    private static final int LOW_BRIGHTNESS = 102;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other type, or a missing one, does nothing but stop the service.
        if (intent != null && BatteryUtil.SavingType.FullSave.toString().equals(intent.getStringExtra(KEY_SAVING_TYPE))) {
            fullSave();
            // A service has no task of its own, so the report page needs FLAG_ACTIVITY_NEW_TASK to
            // start.
            startActivity(new Intent(this, BatteryReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // stopSelf with startId stops the service only if no later start has come in;
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each step gains the minutes given with it when it changes something.
     */
    private void fullSave() {
        // Clears the previous run's results, so the report shows only this run.
        BatteryUtil.clearResults();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(before);

        // The steps run left to right. For example, Bluetooth turned off and brightness lowered,
        // with the other two changing nothing, give 20 + 40 = 60 minutes.
        int minutes = save("Bluetooth", 20, this::turnOffBluetooth)
                + save("Vibration mode", 10, this::leaveVibrationMode)
                + save("Brightness", 40, this::lowerBrightness)
                + save("Background services", 30, () -> closeBackgroundServices(activityManager));
        BatteryUtil.putResult("timesaved", getString(R.string.battery_time_saved, minutes));

        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(after);
        // Memory is reported only when more is free afterwards; a drop or no change leaves no
        // MemorySaved result.
        if (after.availMem > before.availMem) {
            BatteryUtil.putResult("MemorySaved", Formatter.formatShortFileSize(this, after.availMem - before.availMem));
        }
    }

    /**
     * Stores the step's result; a step that changes nothing answers null.
     */
    private int save(String name, int minutes, Supplier<String> step) {
        try {
            String result = step.get();
            BatteryUtil.putResult(name, result);
            // A null result is passed to BatteryUtil too, but only a non-null one earns the step's
            // minutes.
            return result == null ? 0 : minutes;
        } catch (SecurityException e) {
            // the app may not change this setting
            Logger.error(LOG_TAG, name + " not saved", e);
            // A refused step adds no minutes, and the remaining steps still run.
            return 0;
        }
    }

    private String turnOffBluetooth() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // No adapter, Bluetooth already off, or disable() returning false all count as no change.
        return adapter != null && adapter.isEnabled() && adapter.disable() ? getString(R.string.battery_result_bluetooth) : null;
    }

    private String leaveVibrationMode() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only vibrate mode is changed; silent and normal ringers are left as they are.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
            return null;
        }
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        return getString(R.string.battery_result_vibration);
    }

    private String lowerBrightness() {
        ContentResolver resolver = getContentResolver();
        // A missing setting reads as 0 and counts as already low, as does any value at or below
        // 102.
        if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0) <= LOW_BRIGHTNESS) {
            return null;
        }
        // Manual mode is set first, since under automatic brightness the system would keep
        // changing the value written next.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, LOW_BRIGHTNESS);
        // The level is reported as a percentage: 102 * 100 / 255 = 40 in integer division.
        return getString(R.string.battery_result_brightness, LOW_BRIGHTNESS * 100 / 255);
    }

    /**
     * Closes the background processes of every installed app but the system's and this one.
     */
    private String closeBackgroundServices(ActivityManager activityManager) {
        int apps = 0;
        for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
            // Skips apps flagged as system and the app itself. The count is of apps asked to
            // close, whether or not they had processes running.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !app.packageName.equals(getPackageName())) {
                activityManager.killBackgroundProcesses(app.packageName);
                apps++;
            }
        }
        return apps == 0 ? null : getString(R.string.battery_result_background, apps);
    }
}
