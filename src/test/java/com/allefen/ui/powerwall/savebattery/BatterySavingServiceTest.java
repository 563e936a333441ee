/*
 * Tests BatterySavingService's full save against Robolectric's shadowed system services. The test
 * prepares four things the save should change, runs it, and checks each setting, the stored
 * summary and the report activity that is started. fullSave creates the service and delivers one
 * start command with flags 0 and start id 1, using an intent whose saving type is FullSave.
 * BatteryReportActivityTest reuses fullSave.
 */
package com.allefen.ui.powerwall.savebattery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.allefen.util.BatteryUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatterySavingServiceTest {

    static void fullSave() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BatterySavingService.class).putExtra("KEY_SAVING_TYPE", "FullSave");
        Robolectric.buildService(BatterySavingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void fullSaveTakesEachStepStoresWhatItChangedAndShowsTheReport() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        // Each step gets a state the save acts on: Bluetooth on, ringer on vibrate, brightness at
        // 255, and another installed package.
        shadowOf(bluetooth).setEnabled(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
        // A second installed package gives the background step a package other than this app to
        // act on. The ActivityManager shadow then records it as the background package.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);

        fullSave();

        // After the save, Bluetooth is off, the ringer is back to normal and brightness is 102.
        assertFalse(bluetooth.isEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(102, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        assertEquals("com.example.other", shadowOf(app.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // The saving details name the four changes in step order, separated by commas. The total
        // time saved is "100 mins", and the report activity is started.
        assertEquals("Bluetooth,Vibration mode,Brightness,Background services", BatteryUtil.getSavingDetails());
        assertEquals("100 mins", BatteryUtil.getResult("timesaved"));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryReportActivity.class.getName(), report.getComponent().getClassName());

        // a save that changes nothing leaves none of the last save's results
        shadowOf(app.getPackageManager()).deletePackage(other.packageName);
        // Bluetooth is already off, the ringer is normal and brightness is 102 from the first
        // save, and the package is now gone, so this save has nothing to change.
        fullSave();
        // The details come back empty and the time saved as "0 mins", which replaces the first
        // save's results instead of keeping them.
        assertEquals("", BatteryUtil.getSavingDetails());
        assertEquals("0 mins", BatteryUtil.getResult("timesaved"));
    }
}
