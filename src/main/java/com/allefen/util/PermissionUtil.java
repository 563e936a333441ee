/*
 * Checks runtime permissions against the app context. Location counts as granted when either the
 * fine or the coarse permission is granted. getPermissionState reports every permission that
 * PermissionsAction knows, asking it about each one.
 */
package com.allefen.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.allefen.config.AppConfig;
import com.allefen.settings.ui.PermissionsAction;

import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionUtil {

    public static boolean hasLocationPermission() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(AppConfig.getAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether each of the app's permissions is granted, by name.
     */
    public static Map<String, Boolean> getPermissionState() {
        // LinkedHashMap keeps the entries in the enum's declaration order, so listings built from
        // it are stable.
        Map<String, Boolean> state = new LinkedHashMap<>();
        for (PermissionsAction.Permissions permission : PermissionsAction.Permissions.values()) {
            state.put(permission.name(), new PermissionsAction(permission).isGranted());
        }
        return state;
    }
}
