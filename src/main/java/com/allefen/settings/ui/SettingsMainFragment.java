/*
 * Builds the main settings list from the current app state and keeps it current.
 * refreshSettingsItems assembles rows in a fixed order from buildSettingsItem and the setup
 * entries. It is rerun from onResume through refreshOverview, from two broadcast receivers, after
 * a successful purchase and after a voice service is chosen. Clicks dispatch on the row's integer
 * type to purchase, setup, navigation or the voice dialog, and the adapter's handler keeps the
 * divider and the footer row in step with whether the list overflows the screen.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.allefen.common.CountryCode;
import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.content.ContentManager;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.EventTracker;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.main.MainActivity;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.NotificationsScreen;
import com.allefen.ui.R;
import com.allefen.ui.helper.IabHelper;
import com.allefen.ui.model.BillingResponse;
import com.allefen.ui.model.PurchaseTimeCheck;
import com.allefen.util.AppHelper;
import com.allefen.util.BuildInfo;
import com.allefen.util.CountryUtil;
import com.allefen.util.Logger;
import com.allefen.util.RoomUtil;
import com.allefen.util.StringUtil;
import com.allefen.util.TaskRunner;
import com.allefen.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsMainFragment extends BaseFragment {
    private static final String TAG = "com.allefen.settings.ui.SettingsMainFragment";
    /**
     * Replaced by a new list on every rebuild; the adapter keeps its own null-free copy.
     */
    List<SettingsItem> settingsItems;
    private SettingsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Shown when the whole list fits and hidden while the footer takes its place.
     */
    private View dividerView;

    /**
     * Registered with the local broadcast manager for pending-device changes and login-status
     * changes.
     */
    private BroadcastReceiver deviceStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listed action triggers a full rebuild. An intent with no action is ignored.
            if (intent.getAction() == null) {
                return;
            }

            refreshSettingsItems();
        }
    };

    /**
     * Registered on the application context, not the activity, and stays registered until
     * onDestroyView removes it.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either notification action (expanded or collapsed) triggers a full rebuild. An
            // intent with no action is ignored.
            if (intent.getAction() == null) {
                return;
            }

            refreshSettingsItems();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.settings_main_view, container, false);

        // Looked up once per view; updateDividerVisibility toggles it from the handler.
        dividerView = rootView.findViewById(R.id.peel_divider);
        adapter = new SettingsAdapter();
        // The footer starts hidden; the handler turns it on only after the last row is bound and
        // the list is found to overflow.
        adapter.setFooterVisible(false);
        adapter.setOnItemClickListener(new SettingsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, SettingsItem item, int position) {
                // Clicks are routed by item type. Header rows (types 2 and 7) have no case, so
                // clicking them does nothing.
                switch (item.getType()) {
                    // ads-free purchase
                    case 1:
                        showPurchaseOption();
                        break;
                    // set up devices
                    case 3: {
                        Bundle args = new Bundle();
                        args.putString("parentClazz", SettingsMainFragment.this.getClass().getName());
                        // 111 is passed as the insight context for device setup started from this
                        // screen.
                        args.putInt("insightcontext", 111);
                        EventTracker.startDeviceSetup(false, args);
                    } break;
                    // allow notifications
                    case 4:
                        EventTracker.openNotificationSettings();
                        break;
                    // pending actions
                    case 6:
                        FragmentNavigator.addFragment(getActivity(), PendingActionsScreen.class.getName(), null);
                        break;
                    // rooms and remotes
                    case 9:
                        FragmentNavigator.addFragment(getActivity(), RoomsScreen.class.getName(), null);
                        break;
                    // notifications
                    case 10:
                        FragmentNavigator.addFragment(getActivity(), NotificationsScreen.class.getName(), null);
                        break;
                    // about
                    case 11:
                        FragmentNavigator.addFragment(getActivity(), SettingsFragment.class.getName(), null);
                        break;
                    // voice recognition service
                    case 12:
                        // This is the last case, so no break is needed.
                        showVoiceServiceDialog();
                }

            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.settings_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the list that its own size does not depend on the adapter's contents, so row
        // changes need no new layout of the list itself.
        recyclerView.setHasFixedSize(true);

        // The adapter sends message 100 when the divider should be recomputed, for example after
        // its rows are laid out.
        adapter.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // request to update the divider
                    case 100:
                        updateDividerVisibility();
                        break;
                }
            }
        });
        // The adapter is attached last, after its listener and handler are set, so the very first
        // bind can already report to the handler.
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    private void showPurchaseOption() {
        final MainActivity activity = (MainActivity)getActivity();
        // The cast assumes the host is a MainActivity, because only that type provides
        // getIabHelper().
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // With no helper, the click does nothing.
        final IabHelper iabHelper = activity.getIabHelper();
        if (iabHelper == null) {
            return;
        }
        // Posted through TaskRunner instead of running inside the click handler. The activity and
        // its IabHelper are checked first so the purchase never starts without them.
        TaskRunner.post(TAG, "display purchase option", () -> startPurchase(iabHelper, activity));
    }

    private void startPurchase(final IabHelper iabHelper, final MainActivity activity) {
        // One timestamp is shared by the start event (241) and the result event (242) so the two
        // can be paired.
        final String timestamp = Long.toString(System.currentTimeMillis());
        // The product id and type passed to the purchase flow come from this response.
        final BillingResponse billingResponse = AppHelper.getBillingResponse();
        new KinesisEvent()
                .setEventId(241)
                .setContextId(105)
                .setCountry(CountryUtil.getCountryCode().name())
                .setTimestamp(timestamp)
                .send();

        // 10001 is the request code for this purchase flow, and the developer payload is left
        // empty.
        iabHelper.launchPurchaseFlow(activity, billingResponse.getId(),
                             billingResponse.getType(), 10001, "", new TaskRunner.TaskCallback() {
            public void onResult(boolean response, Void obj, String error) {
                final KinesisEvent event = new KinesisEvent()
                        .setEventId(242)
                        .setContextId(105)
                        .setCountry(CountryUtil.getCountryCode().name())
                        .setStatus(response ? "SUCCESS" : "FAILURE")
                        .setTimestamp(timestamp);

                if (response) {
                    // The rebuild is moved to the UI thread because it touches the adapter and the
                    // views.
                    TaskRunner.runOnUiThread(TAG, "update settings data", () -> refresh());
                } else {
                    // Only failures carry the error text. Both outcomes still send event 242 with
                    // a status.
                    event.setMessage(error);
                }
                event.send();
            }

            // Wraps the outer rebuild so that the lambda posted from this anonymous callback can
            // call it.
            private void refresh() {
                refreshSettingsItems();
            }

            // The method the callback interface requires; it forwards to onResult, so the event
            // and refresh logic live in one place.
            @Override
            public void execute(boolean response, Object obj, String error) {
                onResult(response, (Void) obj, error);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Items are built only once content is initialized. refreshOverview() checks the same flag again
        // before refreshing.
        if (!ContentManager.initialized.get()) {
            return;
        }

        // Goes through refreshOverview, so a resume and an outside overview refresh follow the
        // same path.
        refreshOverview(bundle);
    }

    private void updateDividerVisibility() {
        // The divider and the footer swap places. The divider shows only when the whole list fits,
        // and the footer is added when rows are cut off below.
        if (hasMoreItemsBelow()) {
            dividerView.setVisibility(View.GONE);
            adapter.setFooterVisible(true);
            adapter.notifyItemInserted(adapter.getItemCount());
        } else {
            dividerView.setVisibility(View.VISIBLE);
            adapter.setFooterVisible(false);
            adapter.notifyItemRemoved(adapter.getItemCount());
        }
    }

    private boolean hasMoreItemsBelow() {
        // The cast holds because onCreateView always installs a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This count includes the footer while it is shown, so the last index moves when the
        // footer appears.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (layoutManager != null && adapter != null) {
            // More items lie below when the last fully visible row is not the final one. With 12
            // items and row 9 the last fully shown, 9 < 11, so this returns true.
            return layoutManager.findLastCompletelyVisibleItemPosition() < adapter.getItemCount()-1;
        }
        return false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These action strings must match what the senders broadcast; a mismatch stops the list
        // from refreshing on those events.
        IntentFilter deviceStatusFilter = new IntentFilter("iot_pending_device_changed");
        deviceStatusFilter.addAction("socialloginstatuschanged");

        IntentFilter notificationFilter = new IntentFilter("tv.peel.notification.EXPANDED");
        notificationFilter.addAction("tv.peel.notification.COLLAPSED");
        // The device-status actions arrive as local broadcasts, while the notification expand and
        // collapse actions need a receiver on the application context. Each receiver must be
        // unregistered from the same source it was registered with.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deviceStatusReceiver, deviceStatusFilter);
        AppConfig.getAppContext().registerReceiver(notificationReceiver, notificationFilter);
    }

    /**
     * Returns null while the activity is missing or finishing, and also for any type without a
     * case below.
     */
    private SettingsItem buildSettingsItem(final int type) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }

        // setItems drops a null, so a type without a case adds no row.
        SettingsItem item = null;
        switch (type) {
        case 7:
            item = new SettingsItem(SettingsItem.ItemCategory.HEADER, type,
                    StringUtil.getString(R.string.general), null, null);
            break;

        // The description lists every room name joined by ", "; for example, rooms Kitchen and Den
        // give "Kitchen, Den". With no content or no rooms, the set-up-remote label takes the
        // names' place.
        case 9: {
            StringBuilder roomNames = new StringBuilder();
            if (ContentManager.getContent() != null &&
                    ContentManager.getContent().hasRooms()) {
                ContentRoom[] rooms = ContentManager.getContent().getRooms();
                for (ContentRoom room : rooms) {
                    roomNames.append(room.getName()).append(", ");
                }
                // Drops the trailing ", " after the last room name. This relies on hasRooms()
                // meaning at least one name was appended, because a length below 2 would make
                // setLength throw.
                roomNames.setLength(roomNames.length() - 2);
            } else {
                roomNames.append(StringUtil.getString(R.string.label_setup_remote));
            }
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.settings_rooms_and_remote),
                    AppHelper.isVibrationSupported() ? StringUtil.getString(R.string.settings_rooms_and_remote_description, roomNames.toString())
                                        : StringUtil.getString(R.string.settings_rooms_and_remote_description_without_vibration, roomNames.toString()), null);
        } break;

        case 4:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
            StringUtil.getString(R.string.allow_notifications),
                    StringUtil.getString(R.string.allow_notifications_description),
                    StringUtil.getString(R.string.enable));
            break;

        case 1: {
            // NOTI_HEADER renders bold like a header, but its type 1 still routes clicks to the
            // purchase case.
            item = new SettingsItem(SettingsItem.ItemCategory.NOTI_HEADER, type,
                        StringUtil.getString(R.string.ads_free_experience), null,
                        StringUtil.getString(R.string.enable), null);
            break;
        }

        case 2: {
            // The setup icon travels as "res_id", which the adapter reads to show the row's icon.
            Bundle args = new Bundle();
            args.putInt("res_id", RoomUtil.getSetupResId(getActivity()));
            item = new SettingsItem(SettingsItem.ItemCategory.HEADER, type,
                    StringUtil.getString(R.string.complete_your_setup), null, null, args);
        } break;

        case 3:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.setup_devices),
                    StringUtil.getString(R.string.setup_devices_description),
                    StringUtil.getString(R.string.setup));
            break;

        case 5:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.sign_into_your_account),
                    StringUtil.getString(R.string.sign_into_your_account_description),
                    StringUtil.getString(R.string.enable));
            break;

        case 6:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.all_pending_actions),
                    StringUtil.getString(R.string.pending_action_description),
                    null);
            break;

        case 10:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.notifications),
                    StringUtil.getString(R.string.notifications_description_part),
                    null
            );
            break;

        case 11:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.about, BuildInfo.getAppVersion()),
                    StringUtil.getString(R.string.about_description), null);
            break;

        case 12:
            item = new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, type,
                    StringUtil.getString(R.string.voice_recognition_service),
                    FeatureToggle.get(ConfigKeys.VOICE_SERVICE, "Baidu"),
                    null);
            break;
        }

        return item;
    }

    /**
     * Synchronized because rebuilds come from both receivers, the purchase callback, refreshOverview() and
     * voice selection. Each one clears the adapter and then refills it, so two rebuilds must not
     * overlap.
     */
    private synchronized void refreshSettingsItems() {
        Activity myActivity = getActivity();
        if (myActivity == null || myActivity.isFinishing()) {
            if (myActivity != null) {
                Logger.debug(TAG, "myActivity.getClass().getName()=" + myActivity.getClass().getName() + "myActivity.isFinishing=" + myActivity.isFinishing());
            }
            return;
        }

        // The adapter is emptied before the list is rebuilt, so the rows end up exactly in the
        // order they are added below.
        adapter.clear();

        settingsItems = new ArrayList<>();

        // The ads-free row, when present, is always first. It appears only while a billing
        // response exists and the time check is not valid.
        if (AppHelper.getBillingResponse() != null &&
                !PurchaseTimeCheck.isPeelTimeCheckValid()) {
            settingsItems.add(buildSettingsItem(1));
        }

        // The setup entries are added as raw objects through an untyped cast rather than built by
        // buildSettingsItem(). The setup header (type 2) must be added before them so they appear
        // under it.
        List setupItems = RoomUtil.getSetupItems();
        // The setup header appears when there are setup entries or pending actions, even if the
        // setup list itself is empty.
        if (setupItems.size() > 0 || RoomUtil.getPendingActions().size() > 0) {
            settingsItems.add(buildSettingsItem(2));
        }
        for (int i = 0; i < setupItems.size(); i++) {
            ((List) settingsItems).add(setupItems.get(i));
        }

        // Pending actions are read again here; their row sits below the setup entries.
        if (RoomUtil.getPendingActions().size() > 0) {
            settingsItems.add(buildSettingsItem(6));
        }

        // The general header always follows the setup section, and then come the voice, rooms,
        // notifications and about rows, in that order.
        settingsItems.add(buildSettingsItem(7));

        // The voice service row is offered only when voice is supported and the country is CN.
        if (VoiceManager.isVoiceSupported() && CountryUtil.getCountryCode() == CountryCode.CN) {
            settingsItems.add(buildSettingsItem(12));
        }

        settingsItems.add(buildSettingsItem(9));

        settingsItems.add(buildSettingsItem(10));

        settingsItems.add(buildSettingsItem(11));

        // Any null from buildSettingsItem, such as one built after the activity began finishing,
        // is filtered out here.
        adapter.setItems(settingsItems);

        // setItems does not notify, so this call is what redraws the list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshOverview(Bundle args) {
        // The base refresh always runs first, even while content is not yet initialized.
        super.refreshOverview(args);

        if (!ContentManager.initialized.get()) {
            return;
        }

        refreshSettingsItems();
    }

    @Override
    public void onDestroyView() {
        // Unregistering a receiver that was never registered throws. The exception is logged so
        // that super.onDestroyView() still runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceStatusReceiver);
            // Both unregister calls share one try block, so if the first throws, this one does not
            // run.
            AppConfig.getAppContext().unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            Logger.error(TAG, TAG, e);
        }

        super.onDestroyView();
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The action bar config is built once and reused on later calls.
        if (actionBarConfig == null) {
            actionBarConfig = new ActionBarConfig(
                    ActionBarConfig.ActionBarVisibility.ActionBarShown,
                    ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                    ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                    StringUtil.getString(R.string.setting),
                    null
            );
        }
        setActionBarConfig(actionBarConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes; nothing on this page reacts to a result.
        Logger.debug(TAG, "### Logged In ? " + requestCode + " result code " + resultCode);
    }

    private void showVoiceServiceDialog() {
        // The dialog is built fresh on each click, so the availability of the first option is
        // checked again every time.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_voice_service));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);

        if (AppHelper.isGoogleVoiceAvailable(getActivity())) {
            arrayAdapter.add("Google");
        }
        arrayAdapter.add("Baidu");
        arrayAdapter.add("Iflytek");

        // Cancel only dismisses the dialog, and the stored service stays unchanged.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dismissDialog(dialog, which));
        builder.setAdapter(arrayAdapter, (dialog, which) -> onVoiceServiceSelected(arrayAdapter, dialog, which));
        builder.show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onVoiceServiceSelected(ArrayAdapter<String> arrayAdapter, DialogInterface dialog, int which) {
        // The service is chosen by its label, not by position, because "Google" is listed only
        // when available, and that shifts the positions of the other entries.
        String voiceType = arrayAdapter.getItem(which);

        if (voiceType == null) {
            return;
        }

        // Only the three known labels are stored, each written unchanged as the setting value.
        if (voiceType.equals("Google")) {
            FeatureToggle.set(ConfigKeys.VOICE_SERVICE, "Google");
        } else if (voiceType.equals("Baidu")) {
            FeatureToggle.set(ConfigKeys.VOICE_SERVICE, "Baidu");
        } else if (voiceType.equals("Iflytek")) {
            FeatureToggle.set(ConfigKeys.VOICE_SERVICE, "Iflytek");
        }
        // Rebuilt so the voice row's subtitle shows the newly chosen service.
        refreshSettingsItems();
    }
}
