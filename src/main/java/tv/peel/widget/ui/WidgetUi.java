/*
 * Builds the RemoteViews for a home-screen remote-control widget from the shared WidgetState and
 * passes them to the AppWidgetManager. render picks a layout from the current remote type and
 * fills the header. It then either lays out device buttons and command keys for the current
 * activity or fills up to eleven custom-button slots, and finally binds the common header buttons.
 * updateSetupWidget builds the setup layout instead, or only asks the binder to refresh when the
 * skip-setup toggle is on. Both entry points store their WidgetBinder in a static field that every
 * private bind helper reads, so one of them must run before any helper.
 */
package tv.peel.widget.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlHelper;
import com.allefen.control.DeviceControl;
import com.allefen.data.CustomButtonGroup;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.SetupUtils;
import com.allefen.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tv.peel.widget.HomescreenProvider;
import tv.peel.widget.WidgetConstants;
import tv.peel.widget.WidgetState;
import tv.peel.widget.binding.WidgetBinder;

public class WidgetUi {

    /**
     * Tag passed to TaskRunner with each update task, together with a short description of the
     * task.
     */
    private static final String LOG_TAG = "tv.peel.widget.ui.WidgetUi";

    /**
     * Shared by all private helpers and overwritten by each render or updateSetupWidget call, so
     * the helpers act on whichever binder was passed last. A helper called before either entry
     * point has stored a binder would dereference null.
     */
    private static WidgetBinder binder;

    /**
     * Composes and pushes the widget for widgetId. For a non-custom remote it returns without
     * pushing anything when there is no current activity or the activity has no device array; in
     * those cases the common buttons are not bound either.
     */
    public static void render(final int widgetId, WidgetBinder binder) {

        // Inside this method the parameter shadows the field, so it is stored here for the private
        // helpers, which read only the field.
        WidgetUi.binder = binder;

        WidgetState state = WidgetState.getInstance();
        int layout = getLayoutForRemoteType();
        Context context = AppConfig.getContext();
        List<CustomButtonGroup> customButtons = AppHelper.getCustomButtonGroups();
        boolean isCustomRemote = layout == R.layout.homescreen_placeholder_custom;
        // without custom buttons, fall back to the TV layout
        if(isCustomRemote && AppHelper.isNullOrEmpty(customButtons)) {
            layout = R.layout.homescreen_placeholder1;
            // With the flag cleared, the flow takes the device branch on the TV layout, and the
            // header and common buttons use the activity name instead of the custom label.
            isCustomRemote = false;
        }
        // Every setter below only records actions on this RemoteViews; nothing reaches the screen
        // until pushUpdate runs.
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // activity may be null here, since only the device branch checks it. The header built next
        // shows the room name in bold, a line break, then either the custom-remote label with
        // literal backslash-n sequences removed or the activity name.
        ActivityControl activity = state.getCurrentActivity();

        /* set the device name on the widget */
        views.setTextViewText(R.id.widget_device_name, Html.fromHtml(
                isCustomRemote ? "<b>" + ControlHelper.getRoomName() + "</b> <br /> " +
                                    context.getString(R.string.custom_remote_control).replaceAll("\\\\n", "")
                               : "<b>" + ControlHelper.getRoomName() + "</b> <br /> " + AppHelper.getActivityName(state.getCurrentActivity(), true)));

        // Hidden arrows use INVISIBLE rather than GONE, so they still take their space in the
        // header row.
        views.setViewVisibility(R.id.widget_device_select_prev, AppHelper.hideDeviceSelect() ? View.INVISIBLE : View.VISIBLE);
        views.setViewVisibility(R.id.widget_device_select_next, AppHelper.hideDeviceSelect() ? View.INVISIBLE : View.VISIBLE);

        if (!isCustomRemote) { // non-custom remote control render
            // Collects, in array order, the devices that get one of the three device buttons; its
            // size picks the button arrangement further down.
            List<DeviceControl> controlList = new ArrayList<>();
            if (activity == null)
                return;

            // Used only by bindCommandButtons, to hide the transport keys on placeholder2.
            boolean isPlugged = state.isPlugged(activity);

            // Each entry's type code drives the layout choices below.
            DeviceControl[] devices = state.getCurrentActivity().getDevices();

            // check for devices
            if (devices == null)
                return;

            // Only the first device of type 24 is used, and every other device is ignored on this
            // layout. bindCommandButtons is not called on this path, so no other keys are bound.
            if(layout == R.layout.homescreen_placeholder4) { //Check for switch.  If there is one, configure the widget.
                DeviceControl device = null;
                for(DeviceControl dev : devices) {
                    if(dev.getDevice().getType() == 24) {
                        device = dev;
                        break;
                    }
                }

                //First, turn off all the buttons;
                for (int i = 0; i < 11; i++)
                    views.setViewVisibility(WidgetConstants.BUTTON_IDS.get(i), View.INVISIBLE);

                // Without such a device all eleven buttons stay hidden. Otherwise slot i is shown
                // and sends HDMI(i+1) only if the device has that command, e.g. slot 0 sends HDMI1
                // and slot 10 sends HDMI11. BUTTON_IDS must hold at least eleven ids.
                if (device != null) {

                    //Now make the appropriate ones visible.
                    for (int i = 0; i < 11; i++) {
                        String cmd = "HDMI" + String.valueOf(i + 1);
                        if (device.hasCommand(cmd)) {
                            views.setViewVisibility(WidgetConstants.BUTTON_IDS.get(i), View.VISIBLE);
                            views.setTextViewText(WidgetConstants.BUTTON_IDS.get(i), cmd);
                            // binder here is the method parameter, the same object just stored in
                            // the field.
                            binder.bindCommand(views, WidgetConstants.BUTTON_IDS.get(i), 8, cmd, 100);
                        } else {
                            views.setViewVisibility(WidgetConstants.BUTTON_IDS.get(i), View.INVISIBLE);
                        }
                    }
                }

            } else {

                // Gathered in one pass over the devices: hasContentControl keeps the input key,
                // hasDpadControl chooses the command holder, and hasAppleTv makes the play keys
                // send Select instead of Play.
                boolean hasContentControl = false;
                boolean hasDpadControl = false;
                boolean hasAppleTv = false;
                // collect the controls shown as activity buttons
                for (DeviceControl control : devices) {
                    // Cases 6 and 23 use continue and so skip the add at the end of the loop;
                    // every other type leaves the switch through break and is added to
                    // controlList.
                    switch (control.getDevice().getType()) {
                        case 6:
                            // Apple set-top box, not listed as a button
                            String brand = control.getDevice().getBrandName();
                            // The flag is set only for a non-null brand name equal to this
                            // literal, yet every type-6 device is left out of the button list.
                            if(brand != null && brand.equals("Apple"))
                                hasAppleTv = true;
                            continue;
                        case 23:
                            continue;
                        case 18:
                            // The label key appears only when state has a label; its command is
                            // bound in bindCommandButtons, and only on placeholder3.
                            if (state.hasSoundBarLabel()) {
                                views.setViewVisibility(R.id.btn17, View.VISIBLE);
                                views.setTextViewText(R.id.btn17, state.getSoundBarLabel());
                            }
                            break;
                        case 1:
                        case 10:
                            // Only types 1 and 10 that have an Input command keep the left-hand
                            // input key.
                            if (control.hasCommand("Input"))
                                hasContentControl = true;
                            break;
                        case 2:
                        case 20:
                            hasDpadControl = true;
                            break;
                        default:
                            break;
                    }
                    controlList.add(control);
                }

                // Example: for devices of types 6, 1 and 2 the list holds the type-1 and type-2
                // devices, so count is 2.
                int count = controlList.size();

                // adjust LEFT hand side button visibility based on input select command availability
                if (!hasContentControl && layout != R.layout.homescreen_placeholder3) {
                    // On placeholder3 the key is never hidden here; on other layouts it keeps its
                    // layout visibility when hasContentControl is true.
                    views.setViewVisibility(R.id.btn20, View.INVISIBLE);
                }

                // a device of type 2 or 20 switches to the second command layout
                if(hasDpadControl && layout == R.layout.homescreen_placeholder1) {

                    //Swap button layouts.
                    views.setViewVisibility(R.id.command_holder1, View.GONE);
                    views.setViewVisibility(R.id.command_holder1_divider, View.GONE);
                    views.setViewVisibility(R.id.command_holder2, View.VISIBLE);
                    views.setViewVisibility(R.id.command_holder2_divider, View.VISIBLE);
                    // btn8 is shown only together with the second holder; both other cases hide
                    // it.
                    views.setViewVisibility(R.id.btn8, View.VISIBLE);

                } else if(!hasDpadControl && layout == R.layout.homescreen_placeholder1) {

                    //Swap button layouts.
                    views.setViewVisibility(R.id.command_holder1, View.VISIBLE);
                    views.setViewVisibility(R.id.command_holder1_divider, View.VISIBLE);
                    views.setViewVisibility(R.id.command_holder2, View.GONE);
                    views.setViewVisibility(R.id.command_holder2_divider, View.GONE);
                    views.setViewVisibility(R.id.btn8, View.INVISIBLE);

                } else {

                    // Layouts other than placeholder1 leave both holders as inflated and only hide
                    // btn8.
                    views.setViewVisibility(R.id.btn8, View.INVISIBLE);

                }

                /* hide the three control buttons depending on control count */
                if (count == 0) {
                    // No listed devices, so all three areas collapse with GONE and take no space.
                    views.setViewVisibility(R.id.btn1_area, View.GONE);
                    views.setViewVisibility(R.id.btn2_area, View.GONE);
                    views.setViewVisibility(R.id.btn3_area, View.GONE);
                } else if (count == 1) {
                    // single button
                    views.setViewVisibility(R.id.btn1_area, View.INVISIBLE);
                    // A single device sits in the middle slot; the outer slots are INVISIBLE so
                    // the middle one keeps its place.
                    views.setViewVisibility(R.id.btn2_area, View.VISIBLE);
                    views.setViewVisibility(R.id.btn3_area, View.INVISIBLE);
                    views.setTextViewText(R.id.btn2, AppHelper.getDeviceTypeName(context, controlList.get(0).getDevice()
                            .getType()));
                    // set button action
                    bindButton(R.id.btn2_area, views, lacksPowerCommand(controlList.get(0)), 0);

                } else if (count == 2) {
                    // double buttons
                    views.setViewVisibility(R.id.btn1_area, View.VISIBLE);
                    // Two devices use the outer slots, with the middle left as a gap.
                    views.setViewVisibility(R.id.btn2_area, View.INVISIBLE);
                    views.setViewVisibility(R.id.btn3_area, View.VISIBLE);

                    views.setTextViewText(R.id.btn1, AppHelper.getDeviceTypeName(context, controlList.get(0).getDevice()
                            .getType()));
                    views.setTextViewText(R.id.btn3, AppHelper.getDeviceTypeName(context, controlList.get(1).getDevice()
                            .getType()));

                    // set click action on button 1 & 3
                    bindButton(R.id.btn1_area, views, lacksPowerCommand(controlList.get(0)), 0);
                    // The index is the position in controlList, not in devices, because skipped
                    // types never enter the list.
                    bindButton(R.id.btn3_area, views, lacksPowerCommand(controlList.get(1)), 1);
                } else {
                    // Three or more: only the first three listed devices get buttons, and later
                    // ones are not shown.
                    views.setViewVisibility(R.id.btn1_area, View.VISIBLE);
                    views.setViewVisibility(R.id.btn2_area, View.VISIBLE);
                    views.setViewVisibility(R.id.btn3_area, View.VISIBLE);

                    views.setTextViewText(R.id.btn1, AppHelper.getDeviceTypeName(context, controlList.get(0).getDevice()
                            .getType()));
                    views.setTextViewText(R.id.btn2, AppHelper.getDeviceTypeName(context, controlList.get(1).getDevice()
                            .getType()));
                    views.setTextViewText(R.id.btn3, AppHelper.getDeviceTypeName(context, controlList.get(2).getDevice()
                            .getType()));

                    // set click action on all 3 buttons
                    bindButton(R.id.btn1_area, views, lacksPowerCommand(controlList.get(0)), 0);
                    bindButton(R.id.btn2_area, views, lacksPowerCommand(controlList.get(1)), 1);
                    bindButton(R.id.btn3_area, views, lacksPowerCommand(controlList.get(2)), 2);
                }

                //Check if it's a camera.  If it is, the second command button is special.
                DeviceControl device = null;
                // On placeholder5 the first type-25 device is kept for bindCommandButtons, and the
                // area setup just made is overridden so only the middle area shows, as a shutter
                // key.
                if(layout == R.layout.homescreen_placeholder5) {
                    if(devices != null && devices.length > 0) {
                        for (DeviceControl dev : devices) {
                            if (dev.getDevice().getType() == 25) {
                                device = dev;
                                break;
                            }
                        }
                    }

                    views.setViewVisibility(R.id.btn1_area, View.INVISIBLE);

                    views.setViewVisibility(R.id.btn2_area, View.VISIBLE);
                    views.setViewVisibility(R.id.btn3_area, View.INVISIBLE);

                    views.setImageViewResource(R.id.img2, R.drawable.widget_shutter);
                    views.setTextViewText(R.id.btn2, context.getString(R.string.DeviceType25_half));
                    views.setTextColor(R.id.btn2,  context.getResources().getColor(R.color.grey_button_bg));
                } else if(layout == R.layout.homescreen_placeholder6) {
                    if(devices != null && devices.length > 0) {
                        for (DeviceControl dev : devices) {
                            if (dev.getDevice().getType() == 26) {
                                device = dev;
                                break;
                            }
                        }
                    }
                }
                
                // device stays null on every layout except placeholder5 and placeholder6, the only
                // two on which bindCommandButtons reads it.
                bindCommandButtons(context, views, layout, hasAppleTv, isPlugged, device);
            }
        } else if (!AppHelper.isNullOrEmpty(customButtons)) { // custom remote
            // Because of the fallback at the top, reaching here with isCustomRemote true implies a
            // non-empty list.
            int buttonCount = customButtons.size();
            int maxButtonCount = 11;

            // Fills at most eleven slots in list order; entries past the eleventh are not shown,
            // and slots beyond buttonCount keep what the layout defines.
            for (int position = 0; position < buttonCount && position < maxButtonCount; position++) {
                /* empty slots show an add button without text */
                views.setInt(WidgetConstants.BUTTON_IDS.get(position),
                             "setBackgroundResource",
                             customButtons.get(position) == null ? R.drawable.noti_custom_btn_add_stateful : R.drawable.noti_widget_button_stateful);
                views.setTextViewText(WidgetConstants.BUTTON_IDS.get(position), customButtons.get(position) == null ? ""
                                                                                                     : customButtons.get(position)
                                                                                                                                    .getDisplayName());
                // When binder is null the slots still get their text and backgrounds, but no
                // actions are bound.
                if(binder != null) {
                    // A null entry becomes an add button bound by position with a HOMESCREEN
                    // source; any other entry is bound as a custom button by position.
                    if(customButtons.get(position) == null)
                        binder.bindPositionWithSource(views,
                                 WidgetConstants.BUTTON_IDS.get(position),
                                 10,
                                 position,
                                 100,
                                 "HOMESCREEN");
                    else
                        binder.bindCustomButton(views, WidgetConstants.BUTTON_IDS.get(position), 9, position, 100);
                }
            }
        }

        // Reached by both branches unless an early return fired; the label passed is the same one
        // shown on the header's second line.
        bindCommonButtons(views, isCustomRemote ? context.getString(R.string.custom_remote_control) : AppHelper.getActivityName(state.getCurrentActivity(), true));

        // The views are complete at this point; the task only delivers them to this one widget id.
        TaskRunner.execute(LOG_TAG, "render homescreen",
                          () -> pushUpdate(appWidgetManager, widgetId, views));
    }

    /**
     * Replaces the whole content of the single widget instance widgetId with views.
     */
    private static void pushUpdate(AppWidgetManager appWidgetManager, int widgetId, RemoteViews views) {
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Returns true unless the command map is non-null, non-empty and has a Power key; e.g. a null
     * map, or one holding only Mute, gives true.
     */
    private static boolean lacksPowerCommand(DeviceControl control) {
        Map<String, IrCodeset> codes = control.getDevice().getCommands();

        if (codes != null && codes.size() > 0 && codes.containsKey("Power")) {
            return false;
        }

        return true;
    }

    /**
     * A device without Power is bound with 40 and one with Power with 32, both carrying index as
     * the position; reads the static binder.
     */
    private static void bindButton(int button, RemoteViews view, boolean gray, int index) {
        binder.bindPosition(view, button, gray ? 40 : 32, index, 100);
    }

    /**
     * Binds the named command with code 8, the code every plain command key in this class uses.
     */
    private static void bindButtonCommand(RemoteViews view, int button, String command) {
        binder.bindCommand(view, button, 8, command, 100);
    }

    /**
     * Sets icons and command bindings for the key area. device must be non-null when layout is
     * placeholder5 or placeholder6, since those branches call hasCommand on it unchecked. Later
     * steps override earlier ones: default icons first, then per-layout bindings, then camera or
     * placeholder6 icons.
     */
    private static void bindCommandButtons(Context context,
                                           RemoteViews views,
                                           int layout,
                                           boolean hasAppleTv,
                                           boolean isPlugged,
                                           DeviceControl device) {

        // btn8 and btn9 are bound on every layout passed here, even where render has hidden btn8.
        bindButtonCommand(views, R.id.btn8,     hasAppleTv ? "Select" : "Play");
        bindButtonCommand(views, R.id.btn9,     "Mute");

        boolean hasCamera = layout == R.layout.homescreen_placeholder5;
        boolean hasAc = layout == R.layout.homescreen_placeholder6;

        // placeholder5 and placeholder6 keep their own icons; every other layout gets the input
        // label and the default key icons.
        if(!hasCamera && !hasAc) {
            views.setTextViewText(R.id.btn20, context.getResources().getString(R.string.input_cap));

            // placeholder3 gets temperature and fan icons on the same four keys.
            if (layout != R.layout.homescreen_placeholder3) {
                views.setImageViewResource(R.id.btn4, R.drawable.widget_vol_up_icon);
                views.setImageViewResource(R.id.btn5, R.drawable.widget_vol_down_icon);
                views.setImageViewResource(R.id.btn6, R.drawable.widget_ch_up_icon);
                views.setImageViewResource(R.id.btn7, R.drawable.widget_ch_down_icon);
            } else {
                views.setImageViewResource(R.id.btn4, R.drawable.widget_ac_temp_up_icon);
                views.setImageViewResource(R.id.btn5, R.drawable.widget_ac_temp_down_icon);
                views.setImageViewResource(R.id.btn6, R.drawable.widget_ac_fan_up_icon);
                views.setImageViewResource(R.id.btn7, R.drawable.widget_ac_fan_down_icon);
            }

            views.setImageViewResource(R.id.btn8, R.drawable.widget_play_pause_icon);
            views.setImageViewResource(R.id.btn9, R.drawable.mute_icon);
        }

        // Commands come from buttonMapA keyed by view id, covering the keys of both command
        // holders, so whichever holder render made visible is already bound.
        if (layout == R.layout.homescreen_placeholder1) {
            binder.bindCommand(views, R.id.btn4, 8, WidgetBinder.buttonMapA.get(R.id.btn4), 100);
            binder.bindCommand(views, R.id.btn5, 8, WidgetBinder.buttonMapA.get(R.id.btn5), 100);
            binder.bindCommand(views, R.id.btn6, 8, WidgetBinder.buttonMapA.get(R.id.btn6), 100);
            binder.bindCommand(views, R.id.btn7, 8, WidgetBinder.buttonMapA.get(R.id.btn7), 100);

            binder.bindCommand(views, R.id.btn10, 8, WidgetBinder.buttonMapA.get(R.id.btn10), 100);
            binder.bindCommand(views, R.id.btn11, 8, WidgetBinder.buttonMapA.get(R.id.btn11), 100);
            binder.bindCommand(views, R.id.btn12, 8, WidgetBinder.buttonMapA.get(R.id.btn12), 100);
            binder.bindCommand(views, R.id.btn20, 8, WidgetBinder.buttonMapA.get(R.id.btn20), 100);

            views.setImageViewResource(R.id.btn10, R.drawable.widget_ff_icon);
            views.setImageViewResource(R.id.btn11, R.drawable.widget_ch_up_icon);
            views.setImageViewResource(R.id.btn12, R.drawable.widget_ch_down_icon);
        }

        // placeholder2 uses buttonMapB, and btn15 follows the same Select or Play choice as btn8.
        if (layout == R.layout.homescreen_placeholder2) {
            binder.bindCommand(views, R.id.btn4, 8, WidgetBinder.buttonMapB.get(R.id.btn4), 100);
            binder.bindCommand(views, R.id.btn5, 8, WidgetBinder.buttonMapB.get(R.id.btn5), 100);
            binder.bindCommand(views, R.id.btn13, 8, WidgetBinder.buttonMapB.get(R.id.btn13), 100);
            binder.bindCommand(views, R.id.btn14, 8, WidgetBinder.buttonMapB.get(R.id.btn14), 100);

            binder.bindCommand(views, R.id.btn15, 8, hasAppleTv ? "Select" : "Play", 100);
            binder.bindCommand(views, R.id.btn20, 8, WidgetBinder.buttonMapB.get(R.id.btn20), 100);

            views.setImageViewResource(R.id.btn13, R.drawable.widget_rewind_icon);
            views.setImageViewResource(R.id.btn14, R.drawable.widget_ff_icon);
            views.setImageViewResource(R.id.btn15, R.drawable.widget_play_pause_icon);

            // When the current activity is plugged, the three transport keys are hidden after
            // being bound.
            if(isPlugged) {
                views.setViewVisibility(R.id.btn13, View.INVISIBLE);
                views.setViewVisibility(R.id.btn14, View.INVISIBLE);
                views.setViewVisibility(R.id.btn15, View.INVISIBLE);
            }
        }

        // placeholder3 uses buttonMapC, including btn17, the label key render shows when a
        // sound-bar label exists.
        if (layout == R.layout.homescreen_placeholder3) {
            binder.bindCommand(views, R.id.btn4, 8, WidgetBinder.buttonMapC.get(R.id.btn4), 100);
            binder.bindCommand(views, R.id.btn5, 8, WidgetBinder.buttonMapC.get(R.id.btn5), 100);
            binder.bindCommand(views, R.id.btn6, 8, WidgetBinder.buttonMapC.get(R.id.btn6), 100);
            binder.bindCommand(views, R.id.btn7, 8, WidgetBinder.buttonMapC.get(R.id.btn7), 100);

            binder.bindCommand(views, R.id.btn17, 8, WidgetBinder.buttonMapC.get(R.id.btn17), 100);
        }

        if(hasCamera) {
            boolean hasZoom = false;
            if(device.hasCommand("Zoom_Out") && device.hasCommand("Zoom_In")) {
                hasZoom = true;
            }

            // With both zoom commands, btn4 and btn5 get zoom-in and zoom-out icons; otherwise
            // btn5 is hidden.
            if (hasZoom) {
                views.setImageViewResource(R.id.btn4, R.drawable.widget_zoom_in_icon);
                views.setImageViewResource(R.id.btn5, R.drawable.widget_zoom_out_icon);
            } else {
                views.setViewVisibility(R.id.btn5, View.INVISIBLE);
            }

            // Runs after the check above, so a device with Zoom shows the plain zoom icon on btn4
            // even when it also has both zoom commands.
            if(device.hasCommand("Zoom"))
                views.setImageViewResource(R.id.btn4, R.drawable.widget_zoom_icon);
            // btn6 prefers Video over Select and is hidden when neither exists; btn7 and btn18 are
            // hidden without Play or Stop.
            if(device.hasCommand("Video"))
                views.setImageViewResource(R.id.btn6, R.drawable.widget_video);
            else if (device.hasCommand("Select"))
                views.setImageViewResource(R.id.btn6, R.drawable.widget_select);
            else
                views.setViewVisibility(R.id.btn6, View.INVISIBLE);
            if(device.hasCommand("Play"))
                views.setImageViewResource(R.id.btn7, R.drawable.widget_play_pause_icon);
            else
                views.setViewVisibility(R.id.btn7, View.INVISIBLE);
            if(device.hasCommand("Stop"))
                views.setImageViewResource(R.id.btn18, R.drawable.stop_icon);
            else
                views.setViewVisibility(R.id.btn18, View.INVISIBLE);

            // Bindings are set even on hidden keys. btn4 sends Zoom_In when both zoom commands
            // exist, else Zoom; the shutter is bound with code 69 on the middle device area rather
            // than on a key.
            binder.bindCommand(views, R.id.btn2_area, 69, "Shutter", 100);
            binder.bindCommand(views, R.id.btn4, 8, hasZoom ? "Zoom_In" : "Zoom", 100);
            binder.bindCommand(views, R.id.btn5, 8, "Zoom_Out", 100);
            binder.bindCommand(views, R.id.btn6, 8, device.hasCommand("Video") ? "Video" : "Select", 100);
            binder.bindCommand(views, R.id.btn7, 8, "Play", 100);
            binder.bindCommand(views, R.id.btn18, 8, "Stop", 100);
        } else if(hasAc) {
            // A timer pair gives up and down timer icons, a lone Timer gives speed and timer
            // icons, and with neither the layout's own icons remain.
            if(device.hasCommand("Timer_Up") && device.hasCommand("Timer_Down")) {
                views.setImageViewResource(R.id.btn4, R.drawable.widget_timer_up);
                views.setImageViewResource(R.id.btn5, R.drawable.widget_timer_down);
            } else if(device.hasCommand("Timer")) {
                views.setImageViewResource(R.id.btn4, R.drawable.widget_speed);
                views.setImageViewResource(R.id.btn5, R.drawable.widget_timer);
            }

            // The fan keys show only when the device has both fan-speed commands.
            if(device.hasCommand("FanSpeedUp") && device.hasCommand("FanSpeedDown")) {
                views.setImageViewResource(R.id.btn6, R.drawable.widget_ac_fan_up_icon);
                views.setImageViewResource(R.id.btn7, R.drawable.widget_ac_fan_down_icon);
            } else {
                views.setViewVisibility(R.id.btn6, View.INVISIBLE);
                views.setViewVisibility(R.id.btn7, View.INVISIBLE);
            }

            views.setImageViewResource(R.id.btn18, R.drawable.widget_swing);
            views.setImageViewResource(R.id.btn19, R.drawable.widget_cool);

            // Fallback command for btn4 when there is no Timer_Up: FanSpeed if the device has it,
            // otherwise the literal SPEED.
            String txt = "SPEED";
            if(device.hasCommand("FanSpeed"))
                txt = "FanSpeed";

            // Example: a device with Timer and FanSpeed but no Timer_Up or Timer_Down shows speed
            // and timer icons, btn4 sends FanSpeed and btn5 sends Timer.
            binder.bindCommand(views, R.id.btn4, 8, device.hasCommand("Timer_Up") ? "Timer_Up" : txt, 100);
            binder.bindCommand(views, R.id.btn5, 8, device.hasCommand("Timer_Down") ? "Timer_Down" : "Timer", 100);
            binder.bindCommand(views, R.id.btn18, 8, "Swing", 100);
            binder.bindCommand(views, R.id.btn19, 8, "Cool", 100);

            binder.bindCommand(views, R.id.btn6, 8, "FanSpeedUp", 100);
            binder.bindCommand(views, R.id.btn7, 8, "FanSpeedDown", 100);
        }
    }

    /**
     * Shows the setup widget on every instance of the provider, or, when the skip-setup toggle is
     * on, only asks the binder to refresh with an action code.
     */
    public static void updateSetupWidget(WidgetBinder binder) {
        Context context = AppConfig.getContext();
        WidgetUi.binder = binder;

        if(FeatureToggle.isEnabled(ConfigKeys.SKIP_SETUP_WIDGET)) {
            // Gives 30 only when the app is configured and no setup is pending, otherwise 20; the
            // setup button below follows the same rule.
            binder.refresh(ControlHelper.isConfigured() ? SetupUtils.isSetupPending() ? 20 : 30 : 20);
        } else {

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_home_setup);

            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            String deviceText = null;

            // With a room name the text is the room in bold, a colon and the app name with literal
            // backslash-n sequences removed. Passing it through Html and back to String keeps the
            // characters but drops the tags.
            if (!ControlHelper.getRoomName().equals("")) {
                deviceText = "<b>" + ControlHelper.getRoomName() + "</b> : " +
                             context.getString(R.string.app_name).replaceAll("\\\\n", "");
                deviceText = Html.fromHtml(deviceText).toString();
            } else {
                deviceText = context.getString(R.string.app_name).replaceAll("\\\\n", "");
            }

            views.setTextViewText(R.id.widget_device_name, deviceText);

            // let's see to hide/show device select navigation
            if (ControlHelper.getRoomCount() > 1) {
                views.setViewVisibility(R.id.widget_device_select_prev, View.VISIBLE);
                views.setViewVisibility(R.id.widget_device_select_next, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_device_select_prev, View.GONE);
                views.setViewVisibility(R.id.widget_device_select_next, View.GONE);
            }

            // Both arrows are bound with the same text the header shows.
            binder.bindNavigation(views, 100, deviceText, R.id.widget_device_select_prev, WidgetConstants.ACTION_PREVIOUS);
            binder.bindNavigation(views, 100, deviceText, R.id.widget_device_select_next, WidgetConstants.ACTION_NEXT);

            binder.bindWithSource(views,
                     R.id.setup_button,
                     (ControlHelper.isConfigured() && !SetupUtils.isSetupPending() ? 30 : 20),
                     100,
                     "HOMESCREEN");

            // The views are complete here; the task only delivers them.
            TaskRunner.execute(LOG_TAG, "update widget",
                    () -> pushSetupUpdate(appWidgetManager, context, views));
        }
    }

    /**
     * Updates every widget instance of the provider at once, unlike pushUpdate, which targets one
     * id.
     */
    private static void pushSetupUpdate(AppWidgetManager appWidgetManager, Context context, RemoteViews views) {
        ComponentName widget = new ComponentName(context, HomescreenProvider.class);
        appWidgetManager.updateAppWidget(widget, views);
    }

    /**
     * Binds two header buttons with codes 50 and 20 and a HOMESCREEN source, then both arrows with
     * actName; it reads the static binder, so render must have stored it first.
     */
    private static void bindCommonButtons(RemoteViews views, String actName) {
        binder.bindWithSource(views,
                 R.id.btn_peel_tv,
                 50,
                 100,
                 "HOMESCREEN");
        binder.bindWithSource(views,
                 R.id.peel_logo,
                 20,
                 100,
                 "HOMESCREEN");

        binder.bindNavigation(views,
                 100,
                 actName,
                 R.id.widget_device_select_prev,
                 WidgetConstants.ACTION_PREVIOUS);
        binder.bindNavigation(views,
                 100,
                 actName,
                 R.id.widget_device_select_next,
                 WidgetConstants.ACTION_NEXT);
    }

    /**
     * Maps the remote type in shared state to a layout, with any type not listed going to
     * placeholder2. render may still replace the CUSTOM_REMOTE layout when there are no custom
     * buttons.
     */
    private static int getLayoutForRemoteType() {
        WidgetState state = WidgetState.getInstance();

        switch (state.getRemoteType()) {
            case TV:
                return R.layout.homescreen_placeholder1;
            case AIR_CONDITIONER:
                return R.layout.homescreen_placeholder3;
            case AIR_COOLER:
                return R.layout.homescreen_placeholder6;
            case CUSTOM_REMOTE:
                return R.layout.homescreen_placeholder_custom;
            case HDMI_SWITCH:
                return R.layout.homescreen_placeholder4;
            case CAMERA:
                return R.layout.homescreen_placeholder5;
            default:
                return R.layout.homescreen_placeholder2;
        }
    }
}
