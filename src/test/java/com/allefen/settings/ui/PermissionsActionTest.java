/*
 * Tests of PermissionsAction, the settings row built for each value of its Permissions enum. The
 * first test checks the fixed type and category, the row texts, and that isGranted follows what
 * the Robolectric application has been granted. The second checks that the manifest declares each
 * permission the rows ask about.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActionTest {

    @Test
    public void eachPermissionHasItsRowAndGrant() {
        Application app = RuntimeEnvironment.getApplication();
        for (PermissionsAction.Permissions permission : PermissionsAction.Permissions.values()) {
            PermissionsAction row = new PermissionsAction(permission);
            // Every row has type 110 and the clickable category, whatever its permission.
            assertEquals(110, row.getType());
            assertEquals(SettingsItem.ItemCategory.CLICKABLE, row.getCategory());
            // A fresh Robolectric app grants nothing, so every row starts false; the enum name
            // labels any failure.
            assertFalse(permission.name(), row.isGranted());
        }
        PermissionsAction microphone = new PermissionsAction(PermissionsAction.Permissions.MICROPHONE);
        assertEquals("Microphone", microphone.getTitle());
        assertEquals("Control your TV with your voice", microphone.getDescription());
        assertEquals("Enable", microphone.getActionText());

        // Two runtime grants plus the overlay setting are expected to turn on microphone, location
        // and lockscreen, while storage stays off because none of these covers it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(microphone.isGranted());
        assertTrue(new PermissionsAction(PermissionsAction.Permissions.LOCATION).isGranted());
        assertTrue(new PermissionsAction(PermissionsAction.Permissions.LOCKSCREEN).isGranted());
        assertFalse(new PermissionsAction(PermissionsAction.Permissions.STORAGE).isGranted());
    }

    @Test
    public void eachCheckedPermissionIsDeclared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions lists what the package manifest declares.
        List<String> declared = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (PermissionsAction.Permissions permission : PermissionsAction.Permissions.values()) {
            // LOCATION is left out of the loop; the fine and coarse location permissions are
            // checked together below.
            if (permission != PermissionsAction.Permissions.LOCATION) {
                assertTrue(permission.name(), declared.contains(permission.getPermission()));
            }
        }
        assertTrue(declared.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK)));
    }
}
