package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActionTest {

    @Test
    public void eachPermissionHasItsRowAndGrant() {
        Application app = RuntimeEnvironment.getApplication();
        for (PermissionsAction.Permissions permission : PermissionsAction.Permissions.values()) {
            PermissionsAction row = new PermissionsAction(permission);
            assertEquals(110, row.getType());
            assertEquals(SettingsItem.ItemCategory.CLICKABLE, row.getCategory());
            assertFalse(permission.name(), row.isGranted());
        }
        PermissionsAction microphone = new PermissionsAction(PermissionsAction.Permissions.MICROPHONE);
        assertEquals("Microphone", microphone.getTitle());
        assertEquals("Control your TV with your voice", microphone.getDescription());
        assertEquals("Enable", microphone.getActionText());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(microphone.isGranted());
        assertTrue(new PermissionsAction(PermissionsAction.Permissions.LOCATION).isGranted());
        assertTrue(new PermissionsAction(PermissionsAction.Permissions.LOCKSCREEN).isGranted());
        assertFalse(new PermissionsAction(PermissionsAction.Permissions.STORAGE).isGranted());
    }
}
