/*
 * Settings list item that offers to enable one runtime permission or special access, chosen by a
 * Permissions constant. The constructor fills the item's title and description from that constant
 * through getTitle and getDescription. isGranted reports whether access is currently held, using a
 * dedicated check for the location group and for overlay access.
 */
package com.allefen.settings.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.allefen.config.AppConfig;
import com.allefen.ui.R;
import com.allefen.util.Logger;
import com.allefen.util.PermissionUtil;
import com.allefen.util.StringUtil;

public class PermissionsAction extends SettingsItem {

    private static final String logTag = "com.allefen.settings.ui.PermissionsAction";

    @TargetApi(23)
    public enum Permissions {
        STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, 11),
        MICROPHONE(Manifest.permission.RECORD_AUDIO, 12),
        LOCATION("android.permission-group.LOCATION", 0),
        CONTACTS(Manifest.permission.GET_ACCOUNTS, 10),
        LOCKSCREEN(Manifest.permission.SYSTEM_ALERT_WINDOW, 14);

        private String permission;
        private int requestCode;

        Permissions(String permission, int requestCode) {
            this.permission = permission;
            this.requestCode = requestCode;
        }

        public String getPermission() {
            return permission;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    Permissions permission;

    public PermissionsAction(Permissions permission) {
        // The field is set before the getters below run, because getTitle and getDescription
        // switch on it; a null constant would make those switches throw a NullPointerException.
        this.permission = permission;

        setType(110);
        setCategory(ItemCategory.CLICKABLE);
        setActionText(StringUtil.getString(R.string.enable));
        setTitle(getTitle());
        setDescription(getDescription());
    }

    public String getTitle() {
        // All five constants have a case, so the null return is reached only by a constant added
        // without one; the same holds for getDescription.
        switch (permission) {
            case STORAGE:
                return StringUtil.getString(R.string.storage);
            case MICROPHONE:
                return StringUtil.getString(R.string.microphone);
            case LOCATION:
                return StringUtil.getString(R.string.location);
            case LOCKSCREEN:
                return StringUtil.getString(R.string.lockscreen);
            case CONTACTS:
                return StringUtil.getString(R.string.contacts);

        }
        return null;
    }

    public String getDescription() {
        switch (permission) {
            case STORAGE:
                return StringUtil.getString(R.string.storage_description);
            case MICROPHONE:
                return StringUtil.getString(R.string.microphone_description);
            case LOCATION:
                return StringUtil.getString(R.string.location_description);
            case LOCKSCREEN:
                return StringUtil.getString(R.string.lockscreen_description);
            case CONTACTS:
                return StringUtil.getString(R.string.contacts_description);
        }
        return null;
    }

    @TargetApi(23)
    public boolean isGranted() {
        try {
            // LOCKSCREEN is read as overlay access through Settings.canDrawOverlays, which exists
            // from API 23; every other non-location constant uses the normal self-permission
            // check.
            if (permission == Permissions.LOCATION) {
                //a permission group cannot be passed to a permission check
                return PermissionUtil.hasLocationPermission();
            } else if (permission == Permissions.LOCKSCREEN) {
                return Settings.canDrawOverlays(AppConfig.getAppContext());
            } else {
                return ContextCompat.checkSelfPermission(AppConfig.getAppContext(), permission.getPermission()) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (IllegalArgumentException x) {
            // An IllegalArgumentException from any check is logged, and the method then falls
            // through to return false.
            Logger.error(logTag, logTag, x);
        }


        return false;
    }
}
