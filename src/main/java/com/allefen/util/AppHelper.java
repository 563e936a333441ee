/*
 * Static helpers over the app's shared state: FeatureToggle for configured values and stored
 * lists, a private SharedPreferences file named room_settings for per-room and per-activity flags,
 * ControlManager's rooms, activities and devices, and system services. Per-activity keys take the
 * form roomId_activityId_name and are built from the current room, so they must be written, read
 * and removed while that same room is current. removeRoomSettings and removeActivitySettings
 * delete by those prefixes. Pages open through FragmentNavigator, and feedback pages open in a
 * posted task.
 */
package com.allefen.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.allefen.app.AppConstants;
import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.content.model.ProgramAiring;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.controller.EventTracker;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.data.CustomButtonGroup;
import com.allefen.data.Device;
import com.allefen.prefs.FeatureToggle;
import com.allefen.settings.ui.FeedbackFragment;
import com.allefen.settings.ui.RoomEditFragment;
import com.allefen.ui.R;
import com.allefen.ui.model.BillingResponse;
import com.allefen.ui.model.CWStreamingVideoProgram;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import tv.peel.widget.WidgetState;
import tv.peel.widget.WidgetUpdater;

/**
 * Helpers shared by the app's screens.
 */
public class AppHelper {

    private static final String LOG_TAG = "com.allefen.util.AppHelper";

    /**
     * A dimension resource in dp, whatever the screen's density.
     */
    public static float getDimension(Context context, int resId) {
        // getDimension returns pixels; dividing by the density gives dp, so 48 px at density 3.0
        // gives 16.
        return context.getResources().getDimension(resId) / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The in-app product on sale, or null when none is.
     */
    public static BillingResponse getBillingResponse() {
        return FeatureToggle.get(ConfigKeys.BILLING_PRODUCT);
    }

    public static String getSupportUrl() {
        return FeatureToggle.get(ConfigKeys.SUPPORT_PAGE_URL);
    }

    /**
     * A device type's name; device types are the positions in the device_types array.
     */
    public static String getDeviceTypeName(Context context, int type) {
        String[] names = context.getResources().getStringArray(R.array.device_types);
        // Type 0, a negative type, one past the end of the array or an empty entry all fall back
        // to names[0], so the array must have at least one entry.
        return type > 0 && type < names.length && !names[type].isEmpty() ? names[type] : names[0];
    }

    /**
     * The type of a device type's name, in any case; 0 for an unknown name.
     */
    public static int getDeviceType(String name, Context context) {
        String[] names = context.getResources().getStringArray(R.array.device_types);
        // The search starts at 1, so names[0], the fallback name, never matches. Empty entries are
        // skipped, and a null name matches nothing and gives 0.
        for (int type = 1; type < names.length; type++) {
            if (!names[type].isEmpty() && names[type].equalsIgnoreCase(name)) {
                return type;
            }
        }
        return 0;
    }

    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Hiding goes through the view's window token, so it acts on the window the view is
        // attached to.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows the keyboard for the view after delayMs, once the view can take it.
     */
    public static void showSoftKeyboard(Context context, String tag, View view, int delayMs) {
        if (context == null || view == null) {
            return;
        }
        // The task is posted under the caller's tag, and it captures the context and view to use
        // after the delay.
        TaskRunner.postDelayed(tag, "show keyboard", () -> {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT marks the request as not made explicitly by the user.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, delayMs);
    }

    public static boolean isGoogleVoiceAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public static boolean isVibrationSupported() {
        Vibrator vibrator = (Vibrator) AppConfig.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // A missing vibrator service counts as no support.
        return vibrator != null && vibrator.hasVibrator();
    }

    /**
     * Whether a page's back press is taken without going back; no page of this app keeps it.
     */
    public static boolean shouldConsumeBack() {
        return false;
    }

    /**
     * Keeps the state of the app's permissions, for the screens that depend on them.
     */
    public static void updatePermissionState(Context context, Map<String, Boolean> state) {
        Logger.debug(LOG_TAG, "permission state " + state);
        // The map is stored as one JSON string, for example {"android.permission.CAMERA":true}.
        FeatureToggle.put(ConfigKeys.PERMISSION_STATE, GsonProvider.getGson().toJson(state));
    }

    /**
     * Whether the app of this package is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            // Flags 0 ask for basic package info only; a package that is not installed throws
            // NameNotFoundException, which gives false.
            AppConfig.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Puts a program launched in a streaming app first in the continue-watching list, in place of
     * an earlier entry with the same deep link.
     */
    public static void addStreamingProgram(ProgramAiring airing, String providerName, String deepLink, CWStreamingVideoProgram program) {
        program.setAiring(airing);
        program.setProviderName(providerName);
        program.setDeepLink(deepLink);
        // The stored array is copied into an ArrayList, because the fixed-size list from
        // Arrays.asList cannot take removals or inserts.
        List<CWStreamingVideoProgram> programs = new ArrayList<>(Arrays.asList(FeatureToggle.get(AppConstants.CONTINUE_WATCHING_PROGRAMS)));
        // Entries with the same deep link are dropped so the program appears once: [A(x), B(y)]
        // plus C(y) becomes [C, A].
        programs.removeIf(p -> deepLink.equals(p.getDeepLink()));
        programs.add(0, program);
        // The list is written back as an array, newest first.
        FeatureToggle.put(AppConstants.CONTINUE_WATCHING_PROGRAMS, programs.toArray(new CWStreamingVideoProgram[0]));
    }

    /**
     * Whether the lock screen shows.
     */
    public static boolean isScreenLocked() {
        KeyguardManager keyguard = (KeyguardManager) AppConfig.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as not locked.
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    /**
     * Keeps the rooms, their activities and devices for the next start, and shows them on the
     * placed widgets.
     */
    public static void saveControls() {
        // The widgets are redrawn after the controls are saved.
        ControlManager.instance.save(AppConfig.getAppContext());
        WidgetUpdater.updateWidgetViews();
    }

    /**
     * The provider's name as shown: the app's string resource named after the provider, else the
     * name itself.
     */
    public static String getProviderDisplayName(String providerName, String packageName, Resources resources) {
        // getIdentifier gives 0 when no string resource has that name, so a provider abc with no
        // resource shows as abc; a null provider returns null.
        int id = providerName == null ? 0 : resources.getIdentifier(providerName, "string", packageName);
        return id != 0 ? resources.getString(id) : providerName;
    }

    public static String getDeviceTypeLabel(int type) {
        return getDeviceTypeName(AppConfig.getAppContext(), type);
    }

    public static String getCameraName(DeviceControl camera) {
        // The camera's brand is used when its name is null or empty.
        return TextUtils.isEmpty(camera.getDevice().getName()) ? camera.getBrand() : camera.getDevice().getName();
    }

    public static boolean hasDisplayModel(DeviceControl device) {
        return !TextUtils.isEmpty(device.getDisplayModel());
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNetworkDevice(Device device) {
        return !TextUtils.isEmpty(device.getIp());
    }

    /**
     * A TV reached over the network, which is its own source.
     */
    public static boolean isAllInOne(DeviceControl device) {
        // The device needs type 1 and a non-empty IP address.
        return device.getType() == 1 && isNetworkDevice(device.getDevice());
    }

    public static List<CustomButtonGroup> getCustomRemotes(RoomControl room) {
        return room.getRoom().getCustomButtonGroups();
    }

    private static SharedPreferences roomSettings() {
        return AppConfig.getAppContext().getSharedPreferences("room_settings", Context.MODE_PRIVATE);
    }

    public static boolean hasCustomRemote(RoomControl room) {
        // The key is the room id plus _custom_remote, and the flag is false until set.
        return roomSettings().getBoolean(room.getRoom().getId() + "_custom_remote", false);
    }

    public static void setCustomRemoteEnabled(RoomControl room, boolean enabled) {
        roomSettings().edit().putBoolean(room.getRoom().getId() + "_custom_remote", enabled).apply();
    }

    /**
     * Forgets the settings kept for the room and for its activities.
     */
    public static void removeRoomSettings(RoomControl room) {
        SharedPreferences.Editor editor = roomSettings().edit();
        // All matching keys go through one editor that is applied once, after the loop.
        for (String key : roomSettings().getAll().keySet()) {
            // The prefix roomId_ covers the room's own flags and every activity key
            // roomId_activityId_name.
            if (key.startsWith(room.getRoom().getId() + "_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void removeActivitySettings(String roomId, String activityId) {
        SharedPreferences.Editor editor = roomSettings().edit();
        for (String key : roomSettings().getAll().keySet()) {
            // For example, room r1 and activity a2 remove r1_a2_tv_device and r1_a2_last_mode.
            if (key.startsWith(roomId + "_" + activityId + "_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private static String activityKey(ActivityControl activity, String name) {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        // With current room r1 and activity a2, the name last_mode gives r1_a2_last_mode; with no
        // current room, the key starts with _.
        return (room == null ? "" : room.getRoom().getId()) + "_" + activity.getId() + "_" + name;
    }

    /**
     * Whether the activity shows the picture of its TV device (TV mode).
     */
    public static boolean isTvMode(ActivityControl activity) {
        // TV mode depends only on the key being present, whatever device id it holds.
        return roomSettings().contains(activityKey(activity, "tv_device"));
    }

    public static void setTvDevice(ActivityControl activity, DeviceControl device) {
        roomSettings().edit().putString(activityKey(activity, "tv_device"), device.getId()).apply();
    }

    public static void removeTvMode(ActivityControl activity, Context context) {
        roomSettings().edit().remove(activityKey(activity, "tv_device")).apply();
    }

    /**
     * Whether the activity's last mode (the device last used in it) is the device.
     */
    public static boolean isLastModeAffected(ActivityControl activity, DeviceControl device) {
        // The stored id is compared with the device's id; with nothing stored, equals(null) gives
        // false.
        return device.getId().equals(roomSettings().getString(activityKey(activity, "last_mode"), null));
    }

    public static void resetLastMode(ActivityControl activity, Context context) {
        roomSettings().edit().remove(activityKey(activity, "last_mode")).apply();
    }

    public static void updateLastMode(ActivityControl activity, Context context) {
        // The device at position 0 is recorded; when there is none, the earlier last mode stays.
        DeviceControl first = activity.getDevice(0);
        if (first != null) {
            // The key is built from the current room, like every per-activity key.
            roomSettings().edit().putString(activityKey(activity, "last_mode"), first.getId()).apply();
        }
    }

    /**
     * Keeps a deleted room's name, so that setup can offer to build it again.
     */
    public static void saveDeletedRoom(RoomControl room) {
        // Only one deleted room is kept; a newer deletion overwrites the name.
        roomSettings().edit().putString("deleted_room", room.getRoom().getName()).apply();
    }

    public static String getAutoSetupData(RoomControl room) {
        // Returns the name last saved by saveDeletedRoom, or null.
        return roomSettings().getString("deleted_room", null);
    }

    /**
     * Opens the provider setup of the room.
     */
    public static void startProviderSetup(String roomId, boolean autoSetup) {
        // The room is passed as a ContentRoom holding only its id.
        EventTracker.changeProvider(AppConfig.getCurrentActivity(), new ContentRoom(roomId, null), null, autoSetup);
    }

    /**
     * Opens the device's settings page, then reports success.
     */
    @SuppressWarnings("unchecked")
    public static void showDeviceSettings(ActivityControl activity, Device device, Activity host, int contextId,
                                          TaskRunner.TaskCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("device", device.getId());
        bundle.putInt("context_id", contextId);
        bundle.putString("title", device.getBrandName());
        // The host must be a FragmentActivity for the cast to hold; RoomEditFragment reads the
        // device id, context id and title from these bundle keys.
        FragmentNavigator.addFragment((FragmentActivity) host, RoomEditFragment.class.getName(), bundle);
        // Success and the device are reported as soon as the page is added, before any edit is
        // made there.
        callback.execute(true, device, null);
    }

    /**
     * Starts the app's service that the intent names.
     */
    public static void startService(Context context, Intent intent) {
        Logger.debug(LOG_TAG, "start " + intent.getComponent());
        context.startService(intent);
    }

    /**
     * The current room's custom button groups, or null when there is no room.
     */
    public static List<CustomButtonGroup> getCustomButtonGroups() {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        return room == null ? null : room.getRoom().getCustomButtonGroups();
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The activity's name, "" for none; with orDeviceType, an activity without a name is named
     * after its main device's type.
     */
    public static String getActivityName(ActivityControl activity, boolean orDeviceType) {
        if (activity == null) {
            return "";
        }
        if (orDeviceType && TextUtils.isEmpty(activity.getName())) {
            // The main device is the one at position 1 if present, otherwise the one at position
            // 0; with neither, the name is empty.
            DeviceControl main = activity.getDevice(1) != null ? activity.getDevice(1) : activity.getDevice(0);
            return main == null ? "" : getDeviceTypeName(AppConfig.getAppContext(), main.getType());
        }
        return activity.getName() == null ? "" : activity.getName();
    }

    /**
     * Whether the widget hides its arrows: the current room has fewer than two remotes to step
     * through.
     */
    public static boolean hideDeviceSelect() {
        // Zero or one remote in the widget's state hides the arrows.
        return WidgetState.getInstance().getRemotes().size() < 2;
    }

    /**
     * Opens the feedback page to report that no tested code of the brand works for the command,
     * with the codeset the device had and those tried; back from there returns to passback.
     */
    public static void reportMissingIrCode(Activity activity, String brand, String deviceType, String command,
                                           String curCodeset, String testedCodesets, String model, String passback) {
        Bundle args = new Bundle();
        args.putString("feedback_brand", brand);
        args.putString("feedback_device", deviceType);
        args.putString("feedback_command", command);
        args.putString("curCodeset", curCodeset);
        args.putString("testedCodeset", testedCodesets);
        args.putString("feedback_model", model);
        args.putString("passbackFragmentClazz", passback);
        // posted, since a page may report while it is being created
        TaskRunner.post(LOG_TAG, "report missing code",
                () -> FragmentNavigator.addFragment((FragmentActivity) activity, FeedbackFragment.class.getName(), args));
    }

    /**
     * Opens the feedback page to report that the brand has no codeset for the command.
     */
    public static void reportMissingCodeset(Activity activity, String brand, String deviceType, String command) {
        // The current codeset, the tested codesets, the model and the passback page are all passed
        // as null.
        reportMissingIrCode(activity, brand, deviceType, command, null, null, null, null);
    }

    /**
     * Adds the codeset to the comma-separated codesets tried, once.
     */
    public static String appendCodesetHistory(String history, int codesetId) {
        String id = String.valueOf(codesetId);
        if (history == null || history.isEmpty()) {
            return id;
        }
        // For example, with history 12,34, codeset 34 leaves it unchanged and codeset 56 gives
        // 12,34,56; with a null or empty history, 56 gives just 56.
        return Arrays.asList(history.split(",")).contains(id) ? history : history + "," + id;
    }

    public static void performHapticFeedback(Context context) {
        // Support is checked on the application context's vibrator, but the 50 ms vibration goes
        // through the given context.
        if (isVibrationSupported()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
    }

    /**
     * Tells the user that the device is switching its input.
     */
    public static void notifyInputSwitch(Context context) {
        Toast.makeText(context, R.string.switching_input, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the room activity: it becomes its room's current activity, turned on, and its devices
     * switch to the inputs chosen for them.
     */
    public static void launchActivity(ActivityControl activity, Context context) {
        for (RoomControl room : ControlManager.instance.getRooms()) {
            // Every room whose list holds the activity makes it current and sets its activity
            // state.
            if (room.getActivities().contains(activity)) {
                room.setCurrentActivity(activity, 1);
                room.setActivityState(1);
            }
        }
        for (DeviceControl device : activity.getDevices()) {
            // Inputs map device ids to input names; a device with no entry keeps its input.
            String input = activity.getInputs().get(device.getId());
            // The do_not_switch text is compared in the current language, so it must match the
            // string resource exactly.
            if (input != null && !input.equals(context.getString(R.string.do_not_switch))) {
                device.switchInput(input);
            }
        }
    }

    /**
     * Leaves the app's page for the home screen's program guide widget it was opened from.
     */
    public static void returnToEpgWidget(Activity activity) {
        if (activity != null) {
            // Finishing this page returns to whatever lies beneath it; a null activity does
            // nothing.
            activity.finish();
        }
    }
}
