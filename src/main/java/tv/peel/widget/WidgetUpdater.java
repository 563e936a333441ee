/*
 * Offers two ways to redraw every placed widget: a broadcast that reaches HomescreenProvider's
 * onUpdate later, or a direct render on the calling thread.
 */
package tv.peel.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.allefen.config.AppConfig;

/**
 * Re-renders every home-screen widget that is placed, after what it shows has changed.
 */
public class WidgetUpdater {

    /**
     * Sends the placed widgets' update to HomescreenProvider, as the system does.
     */
    public static void updateWidget() {
        Context context = AppConfig.getAppContext();
        // setClass makes the broadcast explicit, so only HomescreenProvider receives it.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(context, HomescreenProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, getWidgetIds(context)));
    }

    /**
     * Renders the placed widgets at once.
     */
    public static void updateWidgetViews() {
        Context context = AppConfig.getAppContext();
        HomescreenProvider.render(context, getWidgetIds(context));
    }

    private static int[] getWidgetIds(Context context) {
        // With no widget placed the array is empty, so the per-widget render does nothing.
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, HomescreenProvider.class));
    }
}
