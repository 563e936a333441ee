/*
 * Attaches click PendingIntents to widget views and holds the per-layout command maps. Every bind
 * method builds the same explicit ACTION_BUTTON broadcast to HomescreenProvider with the action
 * code and source, then adds a command, position, label or from value. HomescreenProvider acts
 * only on the command itself; the other values travel on to the app.
 */
package tv.peel.widget.binding;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.allefen.ui.R;

import java.util.HashMap;
import java.util.Map;

import tv.peel.widget.HomescreenProvider;
import tv.peel.widget.WidgetConstants;

/**
 * Binds the widget's buttons: a press sends HomescreenProvider the button's action with the
 * command, position or label it carries and where it came from.
 */
public class WidgetBinder {

    /**
     * The commands of the TV layout (A), the default layout (B) and the AC layout (C), by view id.
     */
    public static final Map<Integer, String> buttonMapA = new HashMap<>();
    public static final Map<Integer, String> buttonMapB = new HashMap<>();
    public static final Map<Integer, String> buttonMapC = new HashMap<>();

    static {
        buttonMapA.put(R.id.btn4, "Volume_Up");
        buttonMapA.put(R.id.btn5, "Volume_Down");
        buttonMapA.put(R.id.btn6, "Channel_Up");
        buttonMapA.put(R.id.btn7, "Channel_Down");
        buttonMapA.put(R.id.btn10, "Fast_Forward");
        buttonMapA.put(R.id.btn11, "Channel_Up");
        buttonMapA.put(R.id.btn12, "Channel_Down");
        buttonMapA.put(R.id.btn20, "Input");

        buttonMapB.put(R.id.btn4, "Volume_Up");
        buttonMapB.put(R.id.btn5, "Volume_Down");
        buttonMapB.put(R.id.btn13, "Rewind");
        buttonMapB.put(R.id.btn14, "Fast_Forward");
        buttonMapB.put(R.id.btn20, "Input");

        buttonMapC.put(R.id.btn4, "Temp_Up");
        buttonMapC.put(R.id.btn5, "Temp_Down");
        buttonMapC.put(R.id.btn6, "FanSpeedUp");
        buttonMapC.put(R.id.btn7, "FanSpeedDown");
        // the sound bar's button, which btn17 names
        buttonMapC.put(R.id.btn17, "Mute");
    }

    /**
     * Used for every PendingIntent and for the AppWidgetManager lookups.
     */
    private final Context context;

    public WidgetBinder(Context context) {
        this.context = context;
    }

    public void bindCommand(RemoteViews views, int viewId, int action, String command, int source) {
        // A command makes HomescreenProvider send it, whatever the action code.
        bind(views, viewId, intent(action, source).putExtra(WidgetConstants.EXTRA_COMMAND, command));
    }

    public void bindPosition(RemoteViews views, int viewId, int action, int position, int source) {
        // Without a command the action code decides: ACTION_PREVIOUS or ACTION_NEXT moves, and
        // anything else opens the app with the position.
        bind(views, viewId, intent(action, source).putExtra(WidgetConstants.EXTRA_POSITION, position));
    }

    public void bindPositionWithSource(RemoteViews views, int viewId, int action, int position, int source, String from) {
        bind(views, viewId, intent(action, source).putExtra(WidgetConstants.EXTRA_POSITION, position)
                .putExtra(WidgetConstants.EXTRA_FROM, from));
    }

    /**
     * A custom remote's button, by its group's position.
     */
    public void bindCustomButton(RemoteViews views, int viewId, int action, int position, int source) {
        // Builds exactly the intent that bindPosition does.
        bindPosition(views, viewId, action, position, source);
    }

    public void bindNavigation(RemoteViews views, int source, String label, int viewId, int action) {
        bind(views, viewId, intent(action, source).putExtra(WidgetConstants.EXTRA_LABEL, label));
    }

    public void bindWithSource(RemoteViews views, int viewId, int action, int source, String from) {
        bind(views, viewId, intent(action, source).putExtra(WidgetConstants.EXTRA_FROM, from));
    }

    /**
     * Rebinds the setup button of every placed widget to the action, leaving what they show.
     */
    public void refresh(int action) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // These views hold only the setup button's click, and partiallyUpdateAppWidget merges that
        // into each widget's current views instead of replacing them.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_home_setup);
        bindWithSource(views, R.id.setup_button, action, 100, "HOMESCREEN");
        // Looks up the placed ids itself, so it reaches every widget of this provider.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, HomescreenProvider.class)), views);
    }

    private Intent intent(int action, int source) {
        // The explicit class means only HomescreenProvider receives it, and ACTION_BUTTON is the
        // action its onReceive accepts.
        return new Intent(WidgetConstants.ACTION_BUTTON).setClass(context, HomescreenProvider.class)
                .putExtra(WidgetConstants.EXTRA_ACTION, action)
                .putExtra(WidgetConstants.EXTRA_SOURCE, source);
    }

    // one pending intent per view, so each button keeps its own extras
    private void bind(RemoteViews views, int viewId, Intent intent) {
        // Intent equality ignores extras, which is why the request code must differ between
        // buttons. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
        // same view id, in any widget. FLAG_IMMUTABLE stops the launcher from filling in the
        // intent, and Android 12 and later require mutability to be stated.
        views.setOnClickPendingIntent(viewId, PendingIntent.getBroadcast(context, viewId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
}
