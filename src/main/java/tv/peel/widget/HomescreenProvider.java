/*
 * Handles the widget's system updates and the button broadcasts that WidgetBinder builds. Updates
 * reach onUpdate through AppWidgetProvider.onReceive and render either the setup widget or each
 * widget's remote. A button broadcast that carries a command sends it to a device of the current
 * activity on a background task. The arrow codes move through rooms or remotes and save the
 * controls, and any other code launches the app with the broadcast's extras.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.allefen.control.ActivityControl;
import com.allefen.control.ControlHelper;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.util.AppHelper;
import com.allefen.util.Logger;
import com.allefen.util.SetupUtils;
import com.allefen.util.TaskRunner;

import java.util.List;

import tv.peel.widget.binding.WidgetBinder;
import tv.peel.widget.ui.WidgetUi;

/**
 * The home-screen widget. It shows the setup widget until the app is set up, then the current
 * room's remote, and carries out a pressed button's action: a command goes to the current
 * activity's device, the arrows step through the rooms (setup widget) or the room's remotes, and
 * the other actions open the app.
 */
public class HomescreenProvider extends AppWidgetProvider {

    private static final String LOG_TAG = "tv.peel.widget.HomescreenProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        render(context, appWidgetIds);
    }

    /**
     * Renders the widgets: the setup widget, which goes to every widget, or each one's remote.
     */
    static void render(Context context, int[] appWidgetIds) {
        WidgetBinder binder = new WidgetBinder(context);
        // Checked once per render, so either every widget shows the setup widget or none does.
        if (showsSetup()) {
            WidgetUi.updateSetupWidget(binder);
        } else {
            for (int widgetId : appWidgetIds) {
                WidgetUi.render(widgetId, binder);
            }
        }
    }

    private static boolean showsSetup() {
        return !ControlHelper.isConfigured() || SetupUtils.isSetupPending();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so that AppWidgetProvider still turns update broadcasts, WidgetUpdater's
        // included, into onUpdate; those broadcasts then return at the action check below.
        super.onReceive(context, intent);
        if (!WidgetConstants.ACTION_BUTTON.equals(intent.getAction())) {
            return;
        }
        // A missing action reads as 0, which matches neither arrow, so the app opens unless a
        // command is present.
        int action = intent.getIntExtra(WidgetConstants.EXTRA_ACTION, 0);
        String command = intent.getStringExtra(WidgetConstants.EXTRA_COMMAND);
        Logger.debug(LOG_TAG, "action " + action + " command " + command);
        // A command wins over the action code, so a command button sends its command even when it
        // was bound with an arrow code.
        if (command != null) {
            sendCommand(command, intent.getIntExtra(WidgetConstants.EXTRA_SOURCE, 0));
        } else if (action == WidgetConstants.ACTION_PREVIOUS || action == WidgetConstants.ACTION_NEXT) {
            move(action == WidgetConstants.ACTION_NEXT ? 1 : -1);
        } else {
            // the app opens with what the button carries
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // A receiver's context is not an activity, so starting one needs
            // FLAG_ACTIVITY_NEW_TASK. putExtras passes on every extra, including position, label
            // and from.
            context.startActivity(open.putExtras(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Sends the command to the current activity's main device when it has the command, else to the
     * first of its devices that has it.
     */
    private static void sendCommand(String command, int source) {
        ActivityControl activity = WidgetState.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        DeviceControl target = activity.getDevice(1);
        if (target == null || !target.hasCommand(command)) {
            // Clears a main device that lacks the command, so the first device in getDevices order
            // that has it is used, or none.
            target = null;
            for (DeviceControl device : activity.getDevices()) {
                if (device.hasCommand(command)) {
                    target = device;
                    break;
                }
            }
        }
        if (target == null) {
            Logger.warn(LOG_TAG, "no device of the activity has " + command);
            return;
        }
        // The lambda needs an effectively final variable, and target is reassigned above.
        final DeviceControl device = target;
        device.setAccessPoint(source);
        TaskRunner.runInBackground(LOG_TAG, "send " + command, () -> device.sendCommand(command));
    }

    /**
     * Steps through the rooms while the setup widget shows, else through the current room's
     * remotes, wrapping around at either end.
     */
    private static void move(int step) {
        RoomControl room = ControlManager.instance.getCurrentRoom();
        if (showsSetup()) {
            List<RoomControl> rooms = ControlManager.instance.getRooms();
            if (!rooms.isEmpty()) {
                // When the current room is not in the list, indexOf gives -1, which next treats as
                // 0.
                ControlManager.instance.setCurrentRoom(rooms.get(next(rooms.indexOf(room), step, rooms.size())));
            }
        } else {
            List<ActivityControl> remotes = WidgetState.getInstance().getRemotes();
            if (!remotes.isEmpty()) {
                // The room's custom remote is the null entry of getRemotes, so stepping onto it
                // sets a null current activity.
                room.setCurrentActivity(remotes.get(next(remotes.indexOf(room.getCurrentActivity()), step, remotes.size())), 0);
            }
        }
        AppHelper.saveControls();
    }

    private static int next(int index, int step, int count) {
        // Adding count keeps the sum non-negative, since Java's % keeps the dividend's sign. For
        // example, next(0, -1, 3) is 2, next(2, 1, 3) is 0 and next(-1, 1, 3) is 1.
        return (Math.max(index, 0) + step + count) % count;
    }
}
