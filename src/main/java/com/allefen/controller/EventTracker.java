/*
 * Static entry points that start device setup, the notification settings and screen rebuilds, each
 * choosing the context to start from. When no activity is in front, they start from the
 * application context, which needs FLAG_ACTIVITY_NEW_TASK. reset stores the controls before it
 * rebuilds the screen.
 */
package com.allefen.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.allefen.config.AppConfig;
import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.data.ContentRoom;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.util.AppHelper;

/**
 * Starts the app's flows from wherever the user is.
 */
public class EventTracker {

    /**
     * Opens device setup with the given arguments; addDevice says a device is added to a set-up
     * room rather than the first one set up.
     */
    public static void startDeviceSetup(boolean addDevice, Bundle args) {
        Bundle bundle = args == null ? new Bundle() : args;
        // When the caller passes a bundle, the flag is written into it and stays there afterwards.
        bundle.putBoolean("add_device", addDevice);
        Context context = AppConfig.getCurrentActivity() != null ? AppConfig.getCurrentActivity() : AppConfig.getAppContext();
        Intent intent = new Intent(context, DeviceSetupActivity.class).putExtra("bundle", bundle);
        // Android requires a new task when an activity is started from a context that is not an
        // activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the system's notification settings of this app.
     */
    public static void openNotificationSettings() {
        Context context = AppConfig.getAppContext();
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Loads the content again, when reload is set, and rebuilds the current screen.
     */
    public static void refresh(boolean reload) {
        if (reload) {
            // Content is initialised again only when asked; recreating alone keeps it as it is.
            ContentManager.init(AppConfig.getAppContext());
        }
        Activity activity = AppConfig.getCurrentActivity();
        if (activity != null) {
            // With no activity in front, there is nothing to rebuild.
            activity.recreate();
        }
    }

    /**
     * Opens the choice of the room's TV provider.
     */
    public static void changeProvider(Activity activity, ContentRoom room, LiveLibrary library, boolean autoSetup) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "provider");
        bundle.putString("room_id", room.getId());
        bundle.putBoolean("auto_setup", autoSetup);
        // Starts from the activity passed in, not the current one; a null activity falls back to
        // the application context and a new task.
        Context context = activity != null ? activity : AppConfig.getAppContext();
        Intent intent = new Intent(context, DeviceSetupActivity.class).putExtra("bundle", bundle);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * After the rooms changed: keeps them and rebuilds the current screen.
     */
    public static void reset() {
        // Saving comes first; then the screen is rebuilt without reloading the content.
        AppHelper.saveControls();
        refresh(false);
    }
}
