/*
 * Full-screen prompt, shown over the lock screen as well as the home screen, that asks the user to
 * turn on the battery-saving feature. Each creation bumps a stored display count and picks its
 * message from that count. From the third display on, the user is opted in automatically and a
 * settings panel offers continue or opt-out. Every accepting path goes through
 * startOptInBatteryFeature, which logs the action, enables the feature by deep link, starts
 * BatterySavingService and closes the screen through finishActivity. A static handler closes the
 * screen after five minutes in the background, and the static isActive flag tells other code
 * whether the screen is showing.
 */
package com.allefen.ui.powerwall.savebattery;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.config.SettingsKeys;
import com.allefen.prefs.FeatureToggle;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.BatteryUtil;
import com.allefen.util.DeepLinkUtil;
import com.allefen.util.PrefsUtil;

import tv.peel.widget.WidgetUpdater;

public class BatteryOptInUIActivity extends Activity {
    private ProgressBar progressBarBlue;
    private TextView optinLater, optinNow, settingsContinueOptIn, settingsDoNotShow, batteryOptInMessage, batteryPercentage;
    private ImageView settings;
    private RelativeLayout settingsLayout, parentLayout;

    /**
     * Static, so the timer outlives any one instance. finishActivity and onResume remove the
     * pending runnable, so a dismiss does not fire after the user has acted or come back.
     */
    private static Handler autoDismissHandler = new Handler();
    /**
     * Runs when the screen has stayed paused for AUTO_DISMISS_DELAY_TIME. It logs the auto-dismiss
     * with whether the device is locked, then closes through finishActivity, which also resets the
     * flag and the timer.
     */
    private Runnable autoDismissRunnable = () -> {
        new KinesisEvent(850)
                .setContextId(213)
                .setMessage(BatteryUtil.Message.AutoDismiss.toString())
                .setScreen("Battery OptIn Activity")
                .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen").send();
        finishActivity();
    };

    private static boolean isActive = false;
    /**
     * 5 × 60 × 1000 = 300000 ms. This is computed in int arithmetic, well within range, and then
     * widened to long.
     */
    private static final long AUTO_DISMISS_DELAY_TIME = 5 * 60 * 1000; // 5 mins
    /**
     * Indexed by the number of earlier displays modulo the array length. With four entries,
     * display counts 0, 1, 2, 3 and 4 pick entries 0, 1, 2, 3 and 0.
     */
    private int[] messages = {R.string.battery_optin_message_1, R.string.battery_optin_message_2, R.string.battery_optin_message_3, R.string.battery_optin_message_1};

    /**
     * Single exit path: it cancels the auto-dismiss timer and clears isActive before closing. On
     * Lollipop and later the task is removed. The second isFinishing check runs finishAffinity
     * only if nothing has marked the activity finishing yet, such as on older releases.
     */
    private void finishActivity() {
        autoDismissHandler.removeCallbacks(autoDismissRunnable);
        isActive = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFinishing()) {
            finishAndRemoveTask();
        }
        if (!isFinishing())
            finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wallpaper theme is applied only when the screen is locked, and it is set before
        // setContentView so that it affects the inflated layout.
        if(AppHelper.isScreenLocked()) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }
        // The window type and flags let the prompt appear above the keyguard and dismiss it,
        // instead of waiting for an unlock.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_battery_optin);

        // Read before incrementing, so optinCount is the number of earlier displays: 0 on the
        // first showing, 2 on the third.
        int optinCount = FeatureToggle.get(SettingsKeys.BATTERY_OPTIN_COUNT, 0);

        FeatureToggle.put(SettingsKeys.BATTERY_OPTIN_COUNT, optinCount + 1);
        FeatureToggle.put(SettingsKeys.BATTERY_OPTIN_TIME, System.currentTimeMillis());

        progressBarBlue = (ProgressBar) findViewById(R.id.progressBlue);

        optinLater = (TextView) findViewById(R.id.battery_optin_later);
        optinNow = (TextView) findViewById(R.id.battery_optin_now);
        settings = (ImageView) findViewById(R.id.settings_battery_optin);
        settingsLayout = (RelativeLayout) findViewById(R.id.settings_layout);
        batteryOptInMessage = (TextView) findViewById(com.allefen.ui.R.id.battery_optin_message);
        batteryPercentage = (TextView) findViewById(com.allefen.ui.R.id.battery_percentage);
        parentLayout = (RelativeLayout) findViewById(R.id.optin_parent_layout);
        TextView appDesc = (TextView) findViewById(R.id.provided);

        appDesc.setText(Html.fromHtml("<i>" + getString(R.string.provided_by) + "</i> " + getString(R.string.app_desc)));
        parentLayout.setOnClickListener(view -> {
            startOptInBatteryFeature(BatteryUtil.Action.ScreenClickOptIn);
        });
        settingsContinueOptIn = (TextView) findViewById(R.id.settings_continue);
        settingsDoNotShow = (TextView) findViewById(R.id.settings_do_not_show_show_again);
        batteryOptInMessage.setText(getString(messages[optinCount % messages.length]));
        // Covers the third and later displays. For example, optinCount 2 gives 3, so the settings
        // icon appears, the AutoOptIn event is sent once on exactly that display, and the user is
        // opted in without a tap. Below that, the icon stays hidden and its handlers are never
        // set.
        if (optinCount + 1 >= 3) {
            settings.setVisibility(View.VISIBLE);
            if (optinCount + 1 == 3)
                new KinesisEvent()
                        .setEventId(859)
                        .setContextId(213)
                        .setScreen("Battery OptIn Activity")
                        .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                        .setAction(BatteryUtil.Action.AutoOptIn.toString())
                        .send();

            // Auto opt-in only sends the deep link. The saving service starts only through an
            // explicit accept path.
            optInUserToBattery(true);
            settings.setOnClickListener(view -> {
                new KinesisEvent()
                        .setEventId(859)
                        .setContextId(213)
                        .setScreen("Battery OptIn Activity")
                        .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                        .setAction(BatteryUtil.Action.Settings.toString())
                        .send();
                settingsLayout.setVisibility(View.VISIBLE);
            });

            settingsLayout.setOnClickListener(view -> {
                settingsLayout.setVisibility(View.GONE);
            });

            // Continue in the settings panel counts as an accept, so it runs the same path as the
            // Now button and the background tap.
            settingsContinueOptIn.setOnClickListener(view -> {
                startOptInBatteryFeature(BatteryUtil.Action.ContinueOptIn);
            });
            settingsDoNotShow.setOnClickListener(view -> {
                new KinesisEvent()
                        .setEventId(859)
                        .setContextId(213)
                        .setScreen("Battery OptIn Activity")
                        .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                        .setAction(BatteryUtil.Action.DoNotShowAgain.toString())
                        .send();

                // opt out.
                optInUserToBattery(false);
                finishActivity();
            });
        } else {
            settings.setVisibility(View.GONE);
        }
        optinLater.setOnClickListener(view -> {
            new KinesisEvent()
                    .setEventId(859)
                    .setContextId(213)
                    .setScreen("Battery OptIn Activity")
                    .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                    .setAction(BatteryUtil.Action.OptInLater.toString())
                    .send();
            finishActivity();
        });
        optinNow.setOnClickListener(view -> {
            startOptInBatteryFeature(BatteryUtil.Action.BatteryOptInNow);
        });

        // A null receiver reads the sticky battery intent without registering anything. The level
        // defaults to 0 if the extra is missing, and it is stored so that later events can report
        // it.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        PrefsUtil.putInt(FeatureToggle.getContext(), "batteryLevel", level);

        progressBarBlue.setProgress(level);
        // The text colour switches at 60: a level of 61 or more shows white text, and 60 or less
        // shows dark grey.
        if (level > 60) {
            batteryPercentage.setTextColor(Color.parseColor("#ffffff"));
        } else {
            batteryPercentage.setTextColor(Color.parseColor("#4a4a4a"));
        }
        batteryPercentage.setText(level + "%");

        // This impression event carries the pre-increment count, so it reads 0 on the first
        // showing.
        new KinesisEvent()
                .setEventId(863)
                .setContextId(213)
                .setScreen("Battery OptIn Activity")
                .setCount(optinCount)
                .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen").send();

        // dismiss the EPG screen while the optin activity is shown.
        Intent intent = new Intent("dimisss_epg_activity");
        LocalBroadcastManager.getInstance(AppConfig.getContext()).sendBroadcast(intent);

        // The opt-in widget is also told to dismiss itself through the same local broadcast
        // manager while this screen is up.
        Intent widgetIntent = new Intent("dismiss_optin_widget");
        LocalBroadcastManager.getInstance(AppConfig.getContext()).sendBroadcast(widgetIntent);
    }

    /**
     * Turns the feature on or off by handing a built appscope deep link to DeepLinkUtil. optIn is
     * concatenated as true or false, and the trigger percentage and result notification count from
     * FeatureToggle fill the two %d slots.
     */
    private void optInUserToBattery(boolean optIn) {
        DeepLinkUtil.handleDeepLink(String.format("peel://appscope?key=enableSaveBatteryFeature&value=" + optIn + "&triggerPercentage=%d&doAutomaticResultNotificationCount=%d", FeatureToggle.get(ConfigKeys.TRIGGER_PERCENTAGE), FeatureToggle.get(ConfigKeys.RESULT_NOTIFICATION_COUNT)), "save battery optout");
    }

    /**
     * Shared accept path. The action records in the logged event which control was used. The
     * feature is then enabled, BatterySavingService is started with the FullSave saving type, and
     * the screen closes last.
     */
    private void startOptInBatteryFeature(BatteryUtil.Action action) {

        new KinesisEvent()
                .setEventId(859)
                .setContextId(213)
                .setScreen("Battery OptIn Activity")
                .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                .setAction(action.toString())
                .send();

        optInUserToBattery(true);
        Intent intent = new Intent(AppConfig.getContext(), BatterySavingService.class);
        intent.putExtra(BatterySavingService.KEY_SAVING_TYPE, BatteryUtil.SavingType.FullSave.toString());
        AppHelper.startService(this, intent);
        finishActivity();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // cancel the pending auto dismiss while visible.
        isActive = true;
        autoDismissHandler.removeCallbacks(autoDismissRunnable);

        // Widgets are refreshed each time the prompt comes to the foreground.
        WidgetUpdater.updateWidget();
        WidgetUpdater.updateWidgetViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    /**
     * Every pause arms the dismiss timer again and onResume clears it, so only 5 unbroken minutes
     * in the background close the screen. A screen that is finishing arms nothing.
     */
    @Override
    protected void onPause() {
        // start the dismiss handler
        if (!isFinishing())
            autoDismissHandler.postDelayed(autoDismissRunnable, AUTO_DISMISS_DELAY_TIME);
        super.onPause();
    }


    /**
     * Static query for code outside the activity. It returns true from the first onResume until
     * finishActivity or onDestroy.
     */
    public static boolean isActive() {
        return isActive;
    }

    /**
     * Back is swallowed, so the prompt closes only through its buttons, the screen tap, the
     * settings panel or the auto-dismiss timer.
     */
    @Override
    public void onBackPressed(){
    }
}
