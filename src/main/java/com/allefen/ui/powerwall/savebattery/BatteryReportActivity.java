/*
 * Full-screen report, shown over the lock screen as well as the home screen, of what a
 * battery-saving run achieved: time saved, memory freed when present, one row per feature that has
 * a stored result, and the current battery level. All figures are read from BatteryUtil results.
 * Every user action (settings, do-not-show, close, back) sends a log event carrying the stored
 * battery level and saving details before acting. Do-not-show turns the feature off by deep link,
 * each of the do-not-show, close and back paths leaves through finishActivity, and creating the
 * screen records the report time in FeatureToggle.
 */
package com.allefen.ui.powerwall.savebattery;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.allefen.ui.RecyclerViewLinearLayoutManager;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.util.BatteryUtil;
import com.allefen.util.DeepLinkUtil;
import com.allefen.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import tv.peel.widget.WidgetUpdater;

public class BatteryReportActivity extends Activity {
    /**
     * Kept as a field because the settings icon, continue and panel click handlers all toggle its
     * visibility.
     */
    private RelativeLayout settingsLayout;

    /**
     * Closes without a timer or flag to reset. It removes the task on Lollipop and later, and uses
     * finishAffinity only if the activity is still not marked finishing.
     */
    private void finishActivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFinishing()) {
            finishAndRemoveTask();
        }
        if (!isFinishing())
            finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked devices get the fullscreen wallpaper theme, set before the layout is inflated.
        if(AppHelper.isScreenLocked()) {
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }
        // The keyguard dialog type and flags let the report show over the lock screen and dismiss
        // it.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        setContentView(R.layout.activity_battery_report);
        ProgressBar progressBarBlue = (ProgressBar) findViewById(R.id.progressBlue);
        TextView reportCloseButton = (TextView) findViewById(R.id.report_close_button);
        ImageView settings = (ImageView) findViewById(R.id.settings_battery_report);
        settingsLayout = (RelativeLayout) findViewById(R.id.settings_layout);
        TextView batteryPercentage = (TextView) findViewById(R.id.battery_percentage);
        TextView memoryFreed = (TextView) findViewById(R.id.memory_freed);
        RecyclerView batteryReportRecycler = (RecyclerView) findViewById(R.id.battery_report_recycler);
        TextView settingsContinue = (TextView) findViewById(R.id.settings_continue);
        TextView settingsDoNotShow = (TextView) findViewById(R.id.settings_do_not_show_show_again);
        TextView batterySavedTime = (TextView) findViewById(R.id.report_time_saved);
        // The stored time-saved result is shown as returned by getResult, with a plus sign in
        // front.
        batterySavedTime.setText("+" + BatteryUtil.getResult("timesaved"));
        // Unlike the opt-in prompt, the settings icon is always visible here.
        settings.setVisibility(View.VISIBLE);

        // Do-not-show logs the choice with the saving data, then sends the opt-out deep link with
        // value=false plus the configured trigger percentage and notification count, and closes.
        settingsDoNotShow.setOnClickListener(view -> {
            new KinesisEvent()
                    .setEventId(859)
                    .setContextId(213)
                    .setScreen("Battery Report Activity")
                    .setBatteryLevel(PrefsUtil.getInt(BatteryReportActivity.this, "batteryLevel"))
                    .setSavingDetails(BatteryUtil.getSavingDetails())
                    .setSavingResult(BatteryUtil.getSavingResult())
                    .setMessage(BatteryUtil.getSavingSummary())
                    .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                    .setAction(BatteryUtil.Action.DoNotShowAgain.toString())
                    .send();

            DeepLinkUtil.handleDeepLink(String.format("peel://appscope?key=enableSaveBatteryFeature&value=false&triggerPercentage=%d&doAutomaticResultNotificationCount=%d", FeatureToggle.get(ConfigKeys.TRIGGER_PERCENTAGE), FeatureToggle.get(ConfigKeys.RESULT_NOTIFICATION_COUNT)), "save battery optout");
            finishActivity();
        });
        // Continue here only hides the panel and changes no setting.
        settingsContinue.setOnClickListener(view -> {
            settingsLayout.setVisibility(View.GONE);
        });

        // Vertical list in normal order. Rows are fixed when the adapter is built, so results
        // stored later are not shown.
        batteryReportRecycler.setLayoutManager(new RecyclerViewLinearLayoutManager(this, RecyclerViewLinearLayoutManager.VERTICAL, false));
        batteryReportRecycler.setAdapter(new DetailedReportRecyclerAdapter());
        TextView appDesc = (TextView) findViewById(R.id.provided);
        appDesc.setText(Html.fromHtml("<i>" + getString(R.string.provided_by) + "</i> " + getString(R.string.app_desc)));

        // The memory line appears only when the MemorySaved result is non-empty. The value is
        // placed in bold, coloured HTML between the two localized strings.
        String memoryFreedValue = BatteryUtil.getResult("MemorySaved");
        if (!TextUtils.isEmpty(memoryFreedValue)) {
            memoryFreed.setVisibility(View.VISIBLE);
            memoryFreed.setText(Html.fromHtml(getString(R.string.additionally) + " <b><font color='#02658E'>" +
                    memoryFreedValue + "</font></b>" + getString(R.string.memory_freed_text)));
        } else {
            memoryFreed.setVisibility(View.GONE);
        }

        //Settings Interaction
        settings.setOnClickListener(view -> {
            new KinesisEvent()
                    .setEventId(859)
                    .setContextId(213)
                    .setScreen("Battery Report Activity")
                    .setBatteryLevel(PrefsUtil.getInt(BatteryReportActivity.this, "batteryLevel"))
                    .setSavingDetails(BatteryUtil.getSavingDetails())
                    .setSavingResult(BatteryUtil.getSavingResult())
                    .setMessage(BatteryUtil.getSavingSummary())
                    .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                    .setAction(BatteryUtil.Action.Settings.toString())
                    .send();

            settingsLayout.setVisibility(View.VISIBLE);
        });

        // Tapping the panel layout itself hides it again.
        settingsLayout.setOnClickListener(view -> {
            settingsLayout.setVisibility(View.GONE);
        });

        reportCloseButton.setOnClickListener(view -> {
            new KinesisEvent()
                    .setEventId(859)
                    .setContextId(213)
                    .setScreen("Battery Report Activity")
                    .setBatteryLevel(PrefsUtil.getInt(BatteryReportActivity.this, "batteryLevel"))
                    .setSavingDetails(BatteryUtil.getSavingDetails())
                    .setSavingResult(BatteryUtil.getSavingResult())
                    .setMessage(BatteryUtil.getSavingSummary())
                    .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                    .setAction(BatteryUtil.Action.Close.toString())
                    .send();

            finishActivity();
        });

        // Reads the sticky battery-changed intent without registering a receiver, defaulting to 0
        // if the level is missing. The level is stored so that the event below and the click
        // handlers report the same value.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        PrefsUtil.putInt(FeatureToggle.getContext(), "batteryLevel", level);

        progressBarBlue.setProgress(level);
        // The text is white above 60 and dark grey at 60 or below; for example, 75 gives white and
        // 40 gives dark grey.
        if (level > 60) {
            batteryPercentage.setTextColor(Color.parseColor("#ffffff"));
        } else {
            batteryPercentage.setTextColor(Color.parseColor("#4a4a4a"));
        }
        batteryPercentage.setText(level + "%");
        // Impression event, sent once per creation with the saving details and result.
        new KinesisEvent()
                .setEventId(863)
                .setContextId(213)
                .setScreen("Battery Report Activity")
                .setMessage(BatteryUtil.getResult("timesaved"))
                .setBatteryLevel(PrefsUtil.getInt(BatteryReportActivity.this, "batteryLevel"))
                .setSavingDetails(BatteryUtil.getSavingDetails())
                .setSavingResult(BatteryUtil.getSavingResult())
                .setMessage(BatteryUtil.getSavingSummary())
                .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen").send();

        // dismiss the EPG screen while the report activity is shown.
        Intent intent = new Intent("dimisss_epg_activity");
        LocalBroadcastManager.getInstance(AppConfig.getContext()).sendBroadcast(intent);

        // The opt-in widget is dismissed the same way.
        Intent widgetIntent = new Intent("dismiss_optin_widget");
        LocalBroadcastManager.getInstance(AppConfig.getContext()).sendBroadcast(widgetIntent);

        // set the last battery report shown time.
        FeatureToggle.put(SettingsKeys.BATTERY_REPORT_TIME, System.currentTimeMillis());
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Widgets are refreshed every time the report returns to the foreground.
        WidgetUpdater.updateWidget();
        WidgetUpdater.updateWidgetViews();
    }

    @Override
    public void onBackPressed() {
        // Back is logged as its own action and closes the report through finishActivity instead of
        // the default back behaviour.
        new KinesisEvent()
                .setEventId(859)
                .setContextId(213)
                .setScreen("Battery Report Activity")
                .setBatteryLevel(PrefsUtil.getInt(BatteryReportActivity.this, "batteryLevel"))
                .setSavingDetails(BatteryUtil.getSavingDetails())
                .setSavingResult(BatteryUtil.getSavingResult())
                .setMessage(BatteryUtil.getSavingSummary())
                .setSource(AppHelper.isScreenLocked() ? "lockscreen" : "homescreen")
                .setAction(BatteryUtil.Action.BackPressed.toString())
                .send();

        finishActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Holds the single text view of a report row.
     */
    private class DetailedReportViewHolder extends RecyclerView.ViewHolder {
        private final TextView batteryDetailedItem;

        public DetailedReportViewHolder(View itemView) {
            super(itemView);
            batteryDetailedItem = (TextView) itemView.findViewById(R.id.battery_detailed_report_item);
        }
    }

    /**
     * Row list for the per-feature results. The constructor records which of the four known keys
     * have a result, in a fixed order, and each row shows the stored result text for its key.
     */
    private class DetailedReportRecyclerAdapter extends RecyclerView.Adapter<DetailedReportViewHolder> {

        List<String> resultKeys = new ArrayList<>();

        public DetailedReportRecyclerAdapter() {
            // The order here is the display order. For example, if only Brightness and Bluetooth
            // have results, resultKeys is [Bluetooth, Brightness] and getItemCount returns 2. Keys
            // with no result produce no row, so the list can be empty.
            if (BatteryUtil.hasResult("Bluetooth")) {
                resultKeys.add("Bluetooth");
            }

            if (BatteryUtil.hasResult("Vibration mode")) {
                resultKeys.add("Vibration mode");
            }

            if (BatteryUtil.hasResult("Brightness")) {
                resultKeys.add("Brightness");
            }

            if (BatteryUtil.hasResult("Background services")) {
                resultKeys.add("Background services");
            }
        }

        @Override
        public DetailedReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the returned view is the row layout's own root.
            return new DetailedReportViewHolder(LayoutInflater.from(AppConfig.getContext()).inflate(R.layout.battery_detailed_report_view, null, true));
        }

        @Override
        public void onBindViewHolder(DetailedReportViewHolder holder, int position) {
            // position indexes resultKeys directly, so it must stay below getItemCount.
            if (holder != null)
                holder.batteryDetailedItem.setText(BatteryUtil.getResult(resultKeys.get(position)));
        }

        @Override
        public int getItemCount() {
            // The size is fixed once the constructor has run.
            return resultKeys.size();
        }
    }
}
