package com.allefen.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.allefen.config.AppConfig;

/**
 * The runtime permissions the app holds.
 */
public class PermissionUtil {

    /**
     * True when fine or coarse location is granted.
     */
    public static boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(AppConfig.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(AppConfig.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
