/*
 * Holds the broadcast action, the extra keys and the arrow codes that WidgetBinder writes into
 * button intents and HomescreenProvider reads back, plus the ordered text-button ids.
 */
package tv.peel.widget;

import com.allefen.ui.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The widget's button slots and what a pressed button hands back to HomescreenProvider.
 */
public class WidgetConstants {

    /**
     * The eleven text buttons of the HDMI switch and custom remote layouts, in order.
     */
    public static final List<Integer> BUTTON_IDS = Collections.unmodifiableList(Arrays.asList(
            R.id.widget_btn1, R.id.widget_btn2, R.id.widget_btn3, R.id.widget_btn4,
            R.id.widget_btn5, R.id.widget_btn6, R.id.widget_btn7, R.id.widget_btn8,
            R.id.widget_btn9, R.id.widget_btn10, R.id.widget_btn11));

    /**
     * The broadcast a pressed button sends, with its action and what it carries as extras.
     */
    public static final String ACTION_BUTTON = "tv.peel.widget.BUTTON";
    /**
     * Read as an int that defaults to 0; any code other than the two arrows opens the app.
     */
    public static final String EXTRA_ACTION = "action";
    /**
     * Its presence alone makes HomescreenProvider send a command, whatever the action is.
     */
    public static final String EXTRA_COMMAND = "command";
    /**
     * HomescreenProvider does not read position, from or label; they reach the app among the
     * launch intent's extras.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_LABEL = "label";

    /**
     * The arrows' actions: the previous and the next room or activity.
     */
    public static final int ACTION_PREVIOUS = 60;
    public static final int ACTION_NEXT = 61;
}
