package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allefen.config.AppConfig;
import com.allefen.util.Logger;

/**
 * Re-renders every placed home-screen widget (each widget of HomescreenProvider).
 */
public class WidgetUpdater {

    private static final String LOG_TAG = "tv.peel.widget.WidgetUpdater";

    private static int[] placedWidgetIds(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HomescreenProvider.class));
    }

    /**
     * Asks the provider, through the system's update broadcast, to update every placed widget.
     */
    public static void updateWidget() {
        Context context = AppConfig.getContext();
        int[] ids = placedWidgetIds(context);
        Logger.debug(LOG_TAG, "update " + ids.length + " widgets");
        if (ids.length > 0) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setClass(context, HomescreenProvider.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }

    /**
     * Renders the views of every placed widget again at once, through the provider's update.
     */
    public static void updateWidgetViews() {
        Context context = AppConfig.getContext();
        int[] ids = placedWidgetIds(context);
        if (ids.length > 0) {
            new HomescreenProvider().onUpdate(context, AppWidgetManager.getInstance(context), ids);
        }
    }
}
