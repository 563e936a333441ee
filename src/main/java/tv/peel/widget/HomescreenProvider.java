package tv.peel.widget;

import android.appwidget.AppWidgetProvider;

/**
 * The home-screen widget's provider, registered in the manifest with its widget info
 * (res/xml/homescreen_widget_info.xml). It is bare for now: it takes the widget updates that
 * WidgetUpdater asks for, and the widget issue adds the rendering through WidgetUi and the
 * pressed buttons' actions.
 */
public class HomescreenProvider extends AppWidgetProvider {
}
