/*
 * Builds and maintains the settings screen for one room: a room-name header and rename row, then
 * provider rows or an add-provider row, then one row per device of the room, then an add-device
 * row and, when the user has more than one room, a delete-room row. refreshOverview empties the
 * container and rebuilds every row from the room's RoomControl and content library each time it
 * runs. Several dialog and callback handlers end by putting "refresh" into a bundle and calling
 * refreshOverview again. Those handlers delete devices, custom remotes or the whole room, change
 * the provider, and drive a DVR login that logs in or reconnects, pairs, and then polls the
 * pairing status at most twice. The DVR token and connected flag are kept per room in the
 * "private_prefs" preferences file, under keys built from the room id.
 */
package com.allefen.settings.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allefen.common.CountryCode;
import com.allefen.config.AppConfig;
import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.control.ActivityControl;
import com.allefen.control.ControlManager;
import com.allefen.control.DeviceControl;
import com.allefen.control.RoomControl;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.EventTracker;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.ContentRoom;
import com.allefen.data.Room;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.DvrStatusResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.setup.DeviceSetupActivity;
import com.allefen.ui.TroubleshootFragment;
import com.allefen.ui.R;
import com.allefen.ui.R.id;
import com.allefen.ui.R.layout;
import com.allefen.ui.R.string;
import com.allefen.ui.helper.ActivityHelper;
import com.allefen.ui.helper.RoomHelper;
import com.allefen.ui.model.RoomNetworkItem;
import com.allefen.util.AppHelper;
import com.allefen.util.CountryUtil;
import com.allefen.util.DialogUtils;
import com.allefen.util.DvrHelper;
import com.allefen.util.FeatureFlags;
import com.allefen.util.FormFactorUtil;
import com.allefen.util.Logger;
import com.allefen.util.ProviderHelper;
import com.allefen.util.RegionUtil;
import com.allefen.util.StringUtil;
import com.allefen.util.TaskRunner;
import com.allefen.util.TaskRunner.TaskCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoomOverviewFragment extends BaseFragment {

    private static final String TAG = RoomOverviewFragment.class.getName();
    /**
     * Opened in onCreateView and holds "<roomId>_token" and "<roomId>_dvrconnected". DVR logout,
     * room deletion and a failed DVR status check each clear the whole file, which drops those
     * keys for every room at once.
     */
    private SharedPreferences privatePrefs;

    /**
     * Content library of this room, assigned only in the provider branch of refreshOverview.
     * Otherwise it keeps the value from an earlier rebuild, or null if none. Channel lineup,
     * preset keys and the DVR code read it.
     */
    private LiveLibrary library;

    private RoomControl roomControl;
    /**
     * Set while the device rows are built. The last device in the room's list whose device type is
     * 1 or 10 becomes remoteControl, and the last of type 5, 13 or 23 becomes audioControl.
     * onDeviceDeleted reads remoteControl to find a replacement device.
     */
    private DeviceControl remoteControl, audioControl;

    /**
     * Both come from the fragment bundle keys "room" and "oldroom". deleteRoom switches to
     * oldRoom, after moving it to another room when it equals the room being deleted.
     */
    private ContentRoom room, oldRoom;

    private CheckedTextView roomNameView;
    private LinearLayout settingsContainer;

    private LayoutInflater inflater;

    private AlertDialog loginDialog;
    private AlertDialog errorDialog;
    /**
     * Read from "<roomId>_token" on each provider rebuild, with "DEFAULT" when the key is missing.
     * A value of "DEFAULT" makes the logout calls skip the server logout. It is read again after a
     * successful login or reconnect.
     */
    private String dvrToken;
    /**
     * Looked up from the library's provider id on each provider rebuild. Its id is sent when
     * reconnecting and when pairing.
     */
    private DvrCapabilities dvrCapabilities;
    /**
     * False before the first status check after pairing and true during the single retry. A failed
     * check while it is true ends polling as a failed connection.
     */
    private AtomicBoolean dvrStatusPending;
    private AlertDialog deleteRoomDialog;

    /**
     * Set in the provider branch and passed to the device editor as "providername". It stays null
     * until that branch has run.
     */
    private String providerName;

    /**
     * Maps numeric device types to their display strings; filled in onActivityCreated.
     */
    private final SparseArray<String> deviceTypeNames = new SparseArray<>(10);
    /**
     * Shared by the DVR logout, device delete and custom remote delete confirmations. Only the
     * most recently shown one is held here and dismissed in onStop.
     */
    private AlertDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept because refreshOverview and the dialog builders inflate rows long after this method
        // returns.
        this.inflater = inflater;
        View view = inflater.inflate(layout.room_overview, container, false);

        settingsContainer = (LinearLayout) view.findViewById(id.ll);

        privatePrefs = getActivity().getSharedPreferences("private_prefs", Context.MODE_PRIVATE);
        // Starts false, so the first failed status check after pairing schedules a retry rather
        // than giving up.
        dvrStatusPending = new AtomicBoolean();
        dvrStatusPending.set(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateActionBar also calls refreshOverview. Each resume therefore rebuilds the rows when
        // the bundle holds a "refresh" key and content is loaded.
        updateActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        // The soft keyboard has already been hidden through the decor view's window token. Each of
        // these three dialogs is dismissed only if it is currently showing.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            DialogUtils.dismissDialog(confirmDialog);
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            DialogUtils.dismissDialog(errorDialog);
        }

        if (deleteRoomDialog != null && deleteRoomDialog.isShowing()) {
            DialogUtils.dismissDialog(deleteRoomDialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DVR login dialog is kept over a stop, for the user to come back to, and dismissed
        // here so its window does not outlive the activity's.
        DialogUtils.dismissDialog(loginDialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        room = bundle.getParcelable("room");
        oldRoom = bundle.getParcelable("oldroom");

        // The room's name is also stored under "category" in the same bundle, the key
        // onRoomRenamed later overwrites.
        if (room != null) {
            bundle.putString("category", room.getName());
        }

        // Without a RoomControl for the room's control id, nothing else is set up: the type names
        // stay empty and no rebuild runs.
        roomControl = ControlManager.instance.getRoomControl(room.getControlId());
        if (roomControl == null) {
            Logger.error(TAG, "current room is null");
            return;
        }

        // Keys are numeric device types, so the order of the put calls does not matter;
        // SparseArray keeps its keys sorted.
        deviceTypeNames.put(1, StringUtil.getString(string.DeviceType1));
        deviceTypeNames.put(2, StringUtil.getString(string.DeviceType2));
        deviceTypeNames.put(3, StringUtil.getString(string.DeviceType3));
        deviceTypeNames.put(4, StringUtil.getString(string.DeviceType4));
        deviceTypeNames.put(13, StringUtil.getString(string.DeviceType13));
        deviceTypeNames.put(5, StringUtil.getString(string.DeviceType5));
        deviceTypeNames.put(23, StringUtil.getString(string.DeviceType23));
        deviceTypeNames.put(6, StringUtil.getString(string.DeviceType6));
        deviceTypeNames.put(10, StringUtil.getString(string.DeviceType10));
        deviceTypeNames.put(18, StringUtil.getString(string.DeviceType18));
        deviceTypeNames.put(24, StringUtil.getString(string.DeviceType24));
        deviceTypeNames.put(25, StringUtil.getString(string.DeviceType25));
        deviceTypeNames.put(26, StringUtil.getString(string.DeviceType26));
        deviceTypeNames.put(999, StringUtil.getString(string.DeviceType999));

        // If content is not loaded yet, no rows are built here; a later refreshOverview call with
        // a "refresh" key builds them.
        if (ContentManager.loaded.get()) {
            bundle.putBoolean("refresh", true);
            refreshOverview(bundle);
        }


    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updateActionBar();
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void refreshOverview(final Bundle args) {
        super.refreshOverview(args);
        // Both guards must pass: content must be loaded and the bundle must carry a "refresh"
        // entry. The entry's value is not read, and it is set to false below once the rebuild
        // starts.
        if (!ContentManager.loaded.get()) {
            return;
        }

        if (!args.containsKey("refresh")) {
            return;
        }

        // A UK user needs a provider when the room has no library yet. For other users a missing
        // library ends the rebuild early, inside the provider branch.
        final boolean isUKUser = RegionUtil.isUkRegion(CountryUtil.getCountryCode());
        final boolean needsProvider = isUKUser && ContentManager.getLibrary(room.getId()) == null;
        args.putBoolean("refresh", false);

        Room roomData = roomControl.getRoom();
        // make sure the room has a country code, otherwise set the device's country code
        if (roomData != null && roomData.getRawCountryCode() == null)
            roomData.updateCountryCode(CountryUtil.getCountryCode());

        // Every rebuild starts from an empty container, so repeated calls never stack duplicate
        // rows.
        settingsContainer.removeAllViews();
        View view;

        // Reset on every rebuild, so they are set only from devices still in the room.
        remoteControl = null;
        audioControl = null;

        //ROOM NAME
        view = inflater.inflate(layout.roomoverview_settings_header_row, null, false);
        ((TextView) view.findViewById(id.text)).setText(string.room_name);
        settingsContainer.addView(view);

        //room name editor
        view = inflater.inflate(layout.roomoverview_settings_edit_room_row, null, false);
        roomNameView = (CheckedTextView) view.findViewById(id.name);

        // The rename listener reports the new name through onRoomRenamed, together with the args
        // bundle of this rebuild.
        view.findViewById(id.rename_icon).setOnClickListener(new RoomRenameListener(getActivity(), settingsContainer,
                roomNameView, room, (String name) -> onRoomRenamed(args, name)));

        settingsContainer.addView(view);

        roomNameView.setText(room.getName());
        TextView providerView;

        // Three cases. Remote-only form factors get no provider rows at all. A non-UK user, or a
        // UK room with a library, gets the provider, lineup, optional troubleshoot, preset and DVR
        // rows. A UK room without a library gets an add-provider row instead.
        if (!FormFactorUtil.isRemoteOnly() && !needsProvider) {
            // pre-selected TV Provider
            library = ContentManager.getLibrary(room.getId());
            // Returning here leaves only the room-name rows: the device, add-device and
            // delete-room rows are not built on this pass.
            if (library == null) {
                return;
            }
            dvrCapabilities = DvrHelper.getCapabilities(library.getProviderId());

            view = inflater.inflate(layout.roomoverview_settings_header_row, null, false);
            ((TextView) view.findViewById(id.text)).setText(string.provider);
            settingsContainer.addView(view);

            final LinearLayout providerRow = (LinearLayout) inflater.inflate(layout.roomoverview_settings_edit_row, null, false);
            providerView = (TextView) providerRow.findViewById(id.text);

            providerRow.findViewById(id.edit_btn)
                    .setOnClickListener((View view1) -> showServiceChangeDialog(view1));
            settingsContainer.addView(providerRow);

            view = inflater.inflate(layout.roomoverview_settings_edit_row, null, false);
            ((TextView) view.findViewById(id.text)).setText(string.channel_lineup);
            view.findViewById(id.edit_btn).setOnClickListener((View view1) -> openChannelLineup(view1));
            settingsContainer.addView(view);

            if (FeatureFlags.isTroubleshootEnabled()) {
                view = inflater.inflate(layout.roomoverview_settings_edit_row, null, false);
                ((TextView) view.findViewById(id.text)).setText(string.troubleshoot_channel);
                view.findViewById(id.edit_btn).setOnClickListener((View view1) -> openDeviceSetup(view1));
                settingsContainer.addView(view);
            }

            // bsView and csView are not added to the container. The BS and CS rows that appear are
            // kddiBsView and kddiCsView, added only when the device's country code is JP.
            View bsView = new View(getActivity());
            View kddiBsView = inflater.inflate(layout.roomoverview_room_overview_layout, null, false);

            View csView = new View(getActivity());
            View kddiCsView = inflater.inflate(layout.roomoverview_room_overview_layout, null, false);

            if (CountryUtil.getCountryCode() == CountryCode.JP) {
                ((TextView) kddiBsView.findViewById(id.text)).setText(string.preset_keys);
                ((TextView) kddiBsView.findViewById(id.text2)).setText("BS");
                kddiBsView.findViewById(id.arrow).setVisibility(View.VISIBLE);

                kddiBsView.setClickable(true);
                kddiBsView.setOnClickListener((View view1) -> openBsPresetKeys(view1));

                settingsContainer.addView(kddiBsView);

                ((TextView) kddiCsView.findViewById(id.text)).setText(string.preset_keys);
                ((TextView) kddiCsView.findViewById(id.text2)).setText("CS");
                kddiCsView.findViewById(id.arrow).setVisibility(View.VISIBLE);

                kddiCsView.setClickable(true);
                kddiCsView.setOnClickListener((View view1) -> openCsPresetKeys(view1));

                settingsContainer.addView(kddiCsView);

            }


            providerName = library.getProviderName();
            final String packageName = AppConfig.getContext().getPackageName();

            providerView.setText(AppHelper.getProviderDisplayName(providerName, packageName, getResources()));

            // Each preset row stays visible only when the provider display name found for the
            // provider id contains "JP_BS" or "JP_CS" respectively. For example, a name containing
            // only "JP_CS" hides the BS row and keeps the CS row.
            if (CountryUtil.getCountryCode() == CountryCode.JP) {
                String proName = AppHelper.getProviderDisplayName(library.getProviderId(), packageName, getActivity().getResources());
                if (!proName.contains("JP_BS")) {
                    bsView.setVisibility(View.GONE);
                    kddiBsView.setVisibility(View.GONE);
                }

                if (!proName.contains("JP_CS")) {
                    csView.setVisibility(View.GONE);
                    kddiCsView.setVisibility(View.GONE);
                }
            }

            // The keys are per room, e.g. a room with id r1 uses "r1_token" and "r1_dvrconnected";
            // a missing token reads as "DEFAULT" and a missing flag as false.
            dvrToken = privatePrefs.getString(room.getId() + "_token", "DEFAULT");
            boolean isDvrConnected = privatePrefs.getBoolean(room.getId() + "_dvrconnected", false);
            // The DVR section appears only when DVR is supported for the provider id and that id
            // equals the literal tested here, ignoring case.
            if (DvrHelper.isDvrSupported(library.getProviderId()) && library.getProviderId().equalsIgnoreCase("DIRECTV")) {
                view = inflater
                        .inflate(
                                layout.roomoverview_settings_header_row,
                                null,
                                false);
                ((TextView) view.findViewById(id.text)).setText(StringUtil.getString(string.dvr));
                settingsContainer.addView(view);

                View dvrView;
                // Both states use the dvr_logout row. When not connected, its logout label is
                // replaced with the login text, and a tap opens the login form instead of the
                // logout confirmation.
                if (isDvrConnected) {
                    dvrView = inflater.inflate(layout.dvr_logout, null, false);
                    ((TextView) dvrView.findViewById(id.text)).setText(library.getProviderName());

                    dvrView.setOnClickListener((View view1) -> showLogoutDialog(args, view1));
                    settingsContainer.addView(dvrView);

                } else {
                    dvrView = inflater.inflate(layout.dvr_logout, null, false);
                    ((TextView) dvrView.findViewById(id.text)).setText(library.getProviderName());
                    ((TextView) dvrView.findViewById(id.logout)).setText(StringUtil.getString(string.login));

                    dvrView.setOnClickListener((View view1) -> startDvrLogin(view1));
                    settingsContainer.addView(dvrView);

                }
            }
        } else if (!FormFactorUtil.isRemoteOnly() && needsProvider) {
            // NEW TV Provider
            boolean showAutoSetup = AppHelper.getAutoSetupData(ControlManager.instance.getCurrentRoom()) != null;
            // showAutoSetup is read from auto-setup data for ControlManager's current room rather
            // than from roomControl. It is fixed when this row is built.
            view = inflater.inflate(layout.roomoverview_settings_header_row, null, false);

            ((TextView) view.findViewById(id.text)).setText(string.provider);
            settingsContainer.addView(view);
            view = inflater.inflate(layout.roomoverview_settings_add_row, settingsContainer, false);
            ((TextView) view.findViewById(id.text)).setText(string.settings_add_provider);
            view.findViewById(id.add_btn).setOnClickListener((View view1) -> setProviderAutoSetup(showAutoSetup, view1));
            settingsContainer.addView(view);
        }

        //=========================================================================================
        //DEVICE LIST (PER ROOM)

        //device info views
        final List<DeviceControl> devices = ControlManager.getDevices(roomControl);
        View deviceInfoLayout;

        // context stays null when the fragment has no activity. The device rows below use it for
        // type names and for the IP and model labels.
        Context context = null;
        if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        //REMOTES
        view = inflater.inflate(layout.roomoverview_settings_header_row,
                null,
                false);
        ((TextView) view.findViewById(id.text)).setText(string.remotes);
        settingsContainer.addView(view);

        // The device rows and the custom remote row are built only when the room has at least one
        // device. The add-device row follows in every case.
        if (devices.size() > 0) {
            for (final DeviceControl deviceControl : devices) {

                deviceInfoLayout = inflater.inflate(
                        layout.roomoverview_device_row_layout, settingsContainer,
                        false);
                String brandName;
                // Devices of control type 40 are labelled with a camera name. The others get the
                // brand name, a space, and the type name of the device's own type.
                if (deviceControl.getType() == 40) {
                    brandName = AppHelper.getCameraName(deviceControl);
                } else {
                    brandName = deviceControl.getDevice().getBrandName() + " "
                            + AppHelper.getDeviceTypeName(context, deviceControl.getDevice().getType());
                }

                ((TextView) deviceInfoLayout.findViewById(id.text))
                        .setText(brandName);

                // The IP line is set only when the device's IP is non-null. An empty string shows
                // the no-address text; any other value is appended to the IP label, e.g. the label
                // followed by the address.
                String ipAddress = null;
                if (deviceControl.getDevice().getIp() != null) {
                    ipAddress = TextUtils.isEmpty(deviceControl.getDevice().getIp()) ?
                            context.getString(string.no_ip_addr) :
                            context.getString(string.ip_addr) + deviceControl.getDevice().getIp();

                    ((TextView) deviceInfoLayout.findViewById(id.ipAddr)).setText(ipAddress);
                }

                // Model label, in order: with no model number, the hint text; otherwise the
                // display model, when the device has one and it is non-empty; otherwise the model
                // number itself.
                String modelName = TextUtils.isEmpty(deviceControl.getModelNumber()) ?
                        context.getString(string.edit_model_number_setting_hint) :
                        AppHelper.hasDisplayModel(deviceControl) && !TextUtils.isEmpty(deviceControl.getDisplayModel()) ?
                                deviceControl.getDisplayModel() :
                                deviceControl.getModelNumber();

                // Control type 50 hides the model line, and onDeviceEditClicked also skips device
                // settings for that type.
                if (deviceControl.getType() == 50) {
                    deviceInfoLayout.findViewById(id.model).setVisibility(View.GONE);
                }

                ((TextView) deviceInfoLayout.findViewById(id.model)).setText(modelName);

                // The handler receives this rebuild's args bundle, so a successful device settings
                // edit can rebuild the screen with it.
                View.OnClickListener clickListener = (view1) -> onDeviceEditClicked(deviceControl, args, view1);
                (deviceInfoLayout.findViewById(id.text)).setOnClickListener(clickListener);
                (deviceInfoLayout.findViewById(id.model)).setOnClickListener(clickListener);

                // A later device of a matching type overwrites an earlier one, so the last match
                // in the list wins. These checks use the device's type, while the label branch
                // above uses the control's type.
                if (1 == deviceControl.getDevice().getType() || 10 == deviceControl.getDevice().getType()) {
                    remoteControl = deviceControl;
                } else if (5 == deviceControl.getDevice().getType() || 13 == deviceControl.getDevice().getType() || 23 == deviceControl.getDevice().getType()) {
                    audioControl = deviceControl;
                }

                // A new bundle for each row, used by the room editor; it carries the device id,
                // the room and the provider name.
                final Bundle dbundle = new Bundle();
                dbundle.putString("device", deviceControl.getDevice().getId());
                dbundle.putParcelable("room", room);
                dbundle.putString("providername", providerName);
                // The editor gets "isRemovable" true only when the room holds at least two
                // devices and the device's delete icon is shown.
                dbundle.putBoolean("isRemovable", devices.size() > 1);

                // The edit listener holds this same bundle object. The isRemovable value put on it
                // further down, after the listener is set, is therefore the one the editor
                // receives.
                final View editDevice = deviceInfoLayout.findViewById(R.id.edit_icon);
                if (canEditDevice(deviceControl)) {
                    editDevice.setOnClickListener((View view1) -> openRoomEditor(dbundle, view1));
                } else {
                    editDevice.setVisibility(View.GONE);
                }

                final View deleteDevice = deviceInfoLayout.findViewById(id.delete_icon);
                if (canDeleteDevice(deviceControl, dbundle)) {
                    deleteDevice
                            .setOnClickListener((View view1) -> onDeviceDeleteClicked(deviceControl, view1));
                } else {
                    deleteDevice.setVisibility(View.GONE);
                    dbundle.putBoolean("isRemovable", false);
                }

                settingsContainer.addView(deviceInfoLayout);

            }

            // The custom remote row has no model line and no edit icon; only its delete icon
            // responds.
            if (!AppHelper.isEmpty(AppHelper.getCustomRemotes(roomControl)) || AppHelper.hasCustomRemote(roomControl)) {
                deviceInfoLayout = inflater.inflate(
                        layout.roomoverview_device_row_layout, settingsContainer,
                        false);

                ((TextView) deviceInfoLayout.findViewById(id.text))
                        .setText(StringUtil.getString(string.DeviceType999));

                deviceInfoLayout.findViewById(id.model).setVisibility(View.GONE);

                View editIcon = deviceInfoLayout.findViewById(id.edit_icon);
                editIcon.setVisibility(View.GONE);

                View deleteIcon = deviceInfoLayout.findViewById(id.delete_icon);
                deleteIcon.setOnClickListener((View view1) -> onCustomRemoteDeleteClicked(view1));

                settingsContainer.addView(deviceInfoLayout);
            }
        }

        // "ADD DEVICE" BUTTON
        view = inflater
                .inflate(layout.roomoverview_settings_add_row, settingsContainer, false);
        ((TextView) view.findViewById(id.text)).setText(string.settings_add_device);
        view.findViewById(id.add_btn).setOnClickListener((View view1) -> onAddDeviceClicked(view1));
        settingsContainer.addView(view);

        // The delete-room section needs at least one other room, since deleteRoom switches to
        // another room before removing this one.
        ContentRoom[] rooms = ContentManager.getUser().getRooms();
        if (null != rooms && rooms.length > 1) {
            //room delete section
            //"Delete Room" header
            view = inflater.inflate(layout.roomoverview_settings_header_row, null, false);
            ((TextView) view.findViewById(id.text)).setText(string.delete_room);
            settingsContainer.addView(view);

            //Delete Room button
            view = inflater.inflate(layout.roomoverview_room_overview_layout,
                    settingsContainer, false);
            ((TextView) view.findViewById(id.text)).setText(string.delete);
            view.setOnClickListener((View view1) -> showDeleteRoomDialog(rooms, view1));
            settingsContainer.addView(view);
        }


    }

    /**
     * A null name leaves the bundle and the action bar unchanged. Otherwise the name is stored
     * under "category" and updateActionBar runs, which also tries a rebuild.
     */
    private void onRoomRenamed(Bundle args, String name) {
        if (name != null) {
            args.putString("category", name);

            updateActionBar();
        }
    }

    private void showServiceChangeDialog(View view) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(string.confirm_tv_service_change)
                .setPositiveButton(string.okay, (dialog1, which) -> onServiceChangeConfirmed(dialog1, which))
                .setNegativeButton(string.cancel, null).create();

        DialogUtils.show(dialog);
    }

    /**
     * Confirming only reports the provider change through EventTracker with the room and its
     * current library; this screen is not rebuilt here.
     */
    private void onServiceChangeConfirmed(DialogInterface dialog, int which) {
        EventTracker.changeProvider(getActivity(), room, library, true);
    }

    private void openChannelLineup(View view) {
        // library is null until a provider rebuild has set it; without it the lineup screen is not
        // opened.
        if (library == null)
            return;

        final Bundle chBundle = new Bundle();
        chBundle.putParcelable("room", room);
        chBundle.putParcelable("library", library);

        FragmentNavigator.addFragment(getActivity(),
                ChannelLineupFragment.class.getName(), chBundle);
    }

    private void openDeviceSetup(View v) {


        // When the room allows power-on, the troubleshoot screen opens as a fragment. Otherwise
        // DeviceSetupActivity is started and told which activity opened it.
        boolean isPwrOnAllow = roomControl.isPowerOnAllowed();

        Bundle bundle = new Bundle();
        // The activity comes from AppConfig rather than getActivity(). The troubleshoot branch
        // casts it to FragmentActivity.
        Activity activity = AppConfig.getCurrentActivity();
        bundle.putString("parentClazz", activity.getClass().getName());

        new KinesisEvent().setEventId(673).setContextId(105).send();


        if (!isPwrOnAllow) {
            final Intent intent = new Intent(getActivity(),
                    DeviceSetupActivity.class);

            // The insight context is forwarded only when this fragment's own arguments carry one.
            if (getArguments().containsKey("insightcontext")) {
                bundle.putInt("insightcontext", getArguments()
                        .getInt("insightcontext"));
            }

            bundle.putString("parentClazz", activity.getClass().getName());

            intent.putExtra("bundle", bundle);
            startActivity(intent);
        } else {
            bundle.putInt("context_id", 105);
            bundle.putParcelable("content_room", room);
            bundle.putString("clazz", TroubleshootFragment.class.getName());
            FragmentNavigator.addFragment((FragmentActivity) activity, bundle.getString("clazz"), bundle);
        }

    }

    private void openBsPresetKeys(View view) {
        final Bundle presetBundle = new Bundle();
        presetBundle.putParcelable("room", room);
        presetBundle.putParcelable("library", library);
        // Same screen as openCsPresetKeys; the only difference is that "source" is "BS".
        presetBundle.putString("source", "BS");

        FragmentNavigator.addFragment(getActivity(),
                PresetKeysFragment.class.getName(), presetBundle);
    }

    private void openCsPresetKeys(View view) {
        final Bundle presetBundle = new Bundle();
        presetBundle.putParcelable("room", room);
        presetBundle.putParcelable("library", library);
        presetBundle.putString("source", "CS");

        FragmentNavigator.addFragment(getActivity(),
                PresetKeysFragment.class.getName(), presetBundle);
    }

    private void showLogoutDialog(Bundle args, View v) {
        // The back key and outside taps do not close this confirmation; only its buttons do.
        confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(string.warning)
                .setMessage(string.logout_confirmation)
                .setPositiveButton(string.ok, (dialog1, which) -> onLogoutConfirmed(args, dialog1, which))
                .setNegativeButton(string.cancel, null)
                .setCancelable(false)
                .create();
        confirmDialog.setCanceledOnTouchOutside(false);
        DialogUtils.show(confirmDialog);

    }

    private void onLogoutConfirmed(Bundle args, DialogInterface dialog, int which) {
        // clear() removes every key in the file, so the tokens and connected flags of all rooms
        // go, not only this room's.
        getActivity().getSharedPreferences("private_prefs",
                Context.MODE_PRIVATE).edit().clear().apply();

        // disconnect dvr
        DvrHelper.reset();
        // The server logout is skipped when no token was stored, which reads as "DEFAULT", or when
        // the token is null.
        if (dvrToken != null && !dvrToken.equalsIgnoreCase("DEFAULT")) {
            DvrHelper.logout(dvrToken, null);
        }


        // With "_dvrconnected" now absent, the rebuild shows the DVR row in its login state.
        args.putBoolean("refresh", true);
        refreshOverview(args);

    }

    private void startDvrLogin(View v) {
        showDvrLoginDialog();
    }

    private void setProviderAutoSetup(boolean showAutoSetup, View view) {
        AppHelper.startProviderSetup(room.getId(), showAutoSetup);
    }

    private void onDeviceEditClicked(final DeviceControl d, final Bundle dbundle, View view) {
        // The event carries the device's control type and brand, and is sent before deciding
        // whether settings can open.
        new KinesisEvent().setEventId(666)
                .setContextId(105)
                .setDeviceType(d.getType())
                .setBrand(d.getBrand())
                .send();

        // Settings open only when ControlManager has a current room and the control type is not
        // 50. The activity handed over is that current room's current activity.
        if (ControlManager.instance.getCurrentRoom() != null && d.getType() != 50)
            AppHelper.showDeviceSettings(ControlManager.instance.getCurrentRoom().getCurrentActivity()
                    , d.getDevice(), getActivity(), 105, new TaskCallback() {
                        @Override
                        public void execute(boolean success, Object object, String msg) {
                            // on success update the overview
                            if (success && ContentManager.loaded.get()) {
                                dbundle.putBoolean("refresh", true);
                                refreshOverview(dbundle);
                            }
                        }
                    });

    }

    private void openRoomEditor(Bundle bundle, View v) {
        FragmentNavigator.addFragment(getActivity(),
                RoomEditFragment.class.getName(), bundle);
    }

    private void onDeviceDeleteClicked(final DeviceControl d, View view) {
        showDeleteDeviceDialog(d);
    }

    private void onCustomRemoteDeleteClicked(View view) {
        showDeleteRemoteDialog();
    }

    private void onAddDeviceClicked(View view) {
        // The device list is read again from ControlManager by the room id, not taken from the
        // rows on screen.
        List<DeviceControl> devices = ControlManager.instance.getRoomDevices(roomControl.getRoom().getId());

        // DeviceSetupActivity is used when the troubleshoot flag is on or the room has no devices.
        // Otherwise the device list screen opens with no arguments.
        if (FeatureFlags.isTroubleshootEnabled() || devices == null || devices.size() <= 0) {
            Bundle bundle = new Bundle();
            bundle.putString("parentClazz", SettingsActivity.class.getName());

            final Intent intent = new Intent(getActivity(),
                    DeviceSetupActivity.class);
            bundle.putInt("insightcontext", 105);

            // A room without activities starts the setup flow with "jit_tv_setup". A room with
            // activities asks the setup flow for its add-device screen through "type".
            if (roomControl.getActivities().size() == 0) {
                bundle.putParcelable("room", roomControl);
                bundle.putBoolean("jit_tv_setup", true);
            } else {
                bundle.putParcelable("room", roomControl);
                bundle.putString("type", "displayAddDevice");
            }

            intent.putExtra("bundle", bundle);
            startActivity(intent);
        } else {
            FragmentNavigator.addFragment(getActivity(), DeviceListFragment.class.getName(), null);
        }
    }

    private void showDeleteRoomDialog(final ContentRoom[] rooms, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View check = inflater.inflate(layout.delete_room_dialog,
                null);

        final CheckBox checkBox = (CheckBox) check.findViewById(id.autosetupbox);
        final TextView message = (TextView) check.findViewById(id.autosetup_msg);
        final RoomNetworkItem roomNetworkItem = RoomNetworkStore.get(roomControl.getRoom().getId());

        builder.setView(check);

        // The custom view, with its auto setup checkbox, is shown only when a network record for
        // the room has a non-empty WiFi SSID. deleteRoom reads this visibility to decide whether
        // the checkbox counts.
        if (null != roomNetworkItem && !TextUtils.isEmpty(roomNetworkItem.getWifiSSID())) {
            check.setVisibility(View.VISIBLE);
            message.setText(StringUtil.getString(R.string.autosetup_after_delete,
                    roomNetworkItem.getWifiSSID()));
        } else {
            check.setVisibility(View.GONE);
        }

        builder.setTitle(string.warning)
                .setMessage(string.delete_room_confirmation)
                .setPositiveButton(string.ok, (dialog, which) -> deleteRoom(check, checkBox, rooms, dialog, which))
                .setNegativeButton(string.cancel, null)
                .setCancelable(true)
                .create();
        // Kept so onStop can dismiss it. Unlike the logout confirmation, the back key or an
        // outside tap can cancel it.
        deleteRoomDialog = builder.create();
        deleteRoomDialog.setCanceledOnTouchOutside(true);
        DialogUtils.show(deleteRoomDialog);
    }

    private void deleteRoom(View check, final CheckBox checkBox, final ContentRoom[] rooms, DialogInterface dialog, int which) {
        // The deleted room is saved for auto setup only when the option was shown and the box was
        // left unchecked.
        if (check.getVisibility() == View.VISIBLE) {
            if (!checkBox.isChecked()) {
                Logger.debug(TAG, "###Autosetup saving deleted room ");
                AppHelper.saveDeletedRoom(roomControl);
            }
        }

        // oldRoom is the room to switch to afterwards. If it is the room being deleted, the first
        // other entry in rooms takes its place; the delete row exists only when rooms holds more
        // than one entry.
        if (room.equals(oldRoom)) {
            for (ContentRoom r : rooms) {
                if (!r.equals(room)) {
                    oldRoom = r;
                    break;
                }
            }
        }
        roomNameView.setText(room.getName());

        new KinesisEvent().setEventId(638)
                .setContextId(105)
                .setRoomId(String.valueOf(room.getIntId()))
                .setRoomName(room.getName())
                .send();

        // The room's local data goes first: the room itself, its settings and its network records.
        // Then all DVR preferences are cleared and the DVR helper is reset, with a server logout
        // when a token exists.
        RoomHelper.deleteRoom(roomControl);
        AppHelper.removeRoomSettings(roomControl);
        RoomNetworkStore.remove(room.getId());
        RoomNetworkStore.removeSync(room.getId());
        getActivity().getSharedPreferences("private_prefs",
                Context.MODE_PRIVATE).edit().clear().apply();
        // disconnect dvr
        DvrHelper.reset();
        if (dvrToken != null && !dvrToken.equalsIgnoreCase("DEFAULT")) {
            DvrHelper.logout(dvrToken, null);
        }

        // Activities, content room and room control are removed only in the switch callback, once
        // switchRoom to oldRoom calls back. The EventTracker reset is posted from there to the UI
        // thread.
        ContentManager.switchRoom(oldRoom.getId(), true, true, new TaskCallback<String>() {
            @Override
            public void run() {
                ActivityHelper.removeRoomActivities(roomControl.getRoom().getId());
                ContentManager.removeRoom(room.getId(), true);
                ControlManager.instance.removeRoomControl(roomControl);
                TaskRunner.runOnUiThread(TAG, "", EventTracker::reset);
            }
        });
    }

    private void showDvrLoginDialog() {

        // Both the provider label and the login prompt show the provider id, not the display name.
        View formView = inflater.inflate(layout.dtv_login_form,
                null);

        ((TextView) formView.findViewById(id.provider)).setText(library.getProviderId());
        ((TextView) formView.findViewById(id.login_message)).setText(StringUtil.getString(string.login_msg, library.getProviderId()));

        formView.findViewById(id.login_btn).setOnClickListener((View v) -> performDvrLogin(formView, v));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(formView);

        loginDialog = builder.create();
        // The title feature is requested after create and before the dialog is shown, since window
        // features must be set before the content is added.
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        DialogUtils.show(loginDialog);
    }

    private void performDvrLogin(View formView, View v) {
        // The form is closed before the fields are checked. An empty username or password
        // therefore leaves only a toast, and the user must reopen the form from the DVR row.
        AppHelper.hideSoftKeyboard(getActivity(), formView);

        loginDialog.dismiss();
        final String username = ((TextView) formView.findViewById(id.username)).getText().toString().trim();
        final String password = ((TextView) formView.findViewById(id.password)).getText().toString().trim();

        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(getActivity(), "Login/Password cannot be empty", Toast.LENGTH_LONG).show();
            return;
        }

        final Toast t = Toast.makeText(getActivity(), StringUtil.getString(string.dvr_please_wait), Toast.LENGTH_LONG);
        t.show();

        // The login ids come from the user id and the room's numeric id, e.g. user id u7 in room 3
        // gives "u7_3" with a fixed domain suffix, and "u7_3". The typed username and password are
        // not sent here; they go to connectDvr.
        DvrHelper.login(AppConfig.getContext(), room.getId(), dvrToken, ContentManager.getUserId() +
                        "_" + room.getIntId() + "@app.example",
                ContentManager.getUserId() + "_" + room.getIntId()
                , new TaskCallback<LoginResponse>() {

                    @Override
                    public void run() {
                        // The token is read again from preferences, falling back to "DEFAULT", so
                        // pairing uses whatever is stored under the room's key at that moment.
                        if (success && result != null) {
                            dvrToken = privatePrefs.contains(room.getId() +
                                    "_token") ? privatePrefs
                                    .getString(room.getId() +
                                            "_token", "DEFAULT") : "DEFAULT";
                            connectDvr(username, password);
                        } else {
                            // On failure a reconnect is tried with the token, room and user ids
                            // and the capabilities id. Its success leads to the same token read
                            // and pairing.
                            DvrHelper.reconnect(AppConfig.getContext(), dvrToken, room.getId(), ContentManager
                                            .getUserId(), String.valueOf(dvrCapabilities.getId()),
                                    room.getIntId(), new TaskCallback<String>() {
                                        @Override
                                        public void run() {
                                            if (success) {
                                                dvrToken = privatePrefs.contains(room.getId() +
                                                        "_token") ? privatePrefs
                                                        .getString(room.getId() +
                                                                "_token", "DEFAULT") : "DEFAULT";
                                                connectDvr(username, password);
                                            } else {
                                                // A result of "Invalid_Timezone", ignoring case,
                                                // selects the timezone message; any other failure
                                                // shows the error naming the provider id.
                                                if ("Invalid_Timezone".equalsIgnoreCase(result)) {
                                                    showLoginFailedDialog(StringUtil.getString(string.invalid_timezone));
                                                } else {
                                                    showLoginFailedDialog(StringUtil.getString(string.login_dialog_error, library.getProviderId()));
                                                }
                                            }

                                            // Logged after either outcome of the reconnect.
                                            Logger.debug(TAG, "\n login failed: " + msg + " -- " + result);
                                        }
                                    });
                        }
                    }
                });
    }

    private void showLoginFailedDialog(String msg) {
        // The dialog is built on the UI thread because this method is reached from a DvrHelper
        // callback as well as from code already on the UI thread.
        TaskRunner.runOnUiThread(TAG, "show login failed dialog", () -> showMessageDialog(msg));
    }

    private void showMessageDialog(String msg) {
        // errorDialog holds the newest error dialog, which onStop dismisses.
        errorDialog = new AlertDialog.Builder(getActivity()).setTitle(string.error)
                .setMessage(msg)
                .setPositiveButton(string.okay, null).create();

        DialogUtils.show(errorDialog);
    }

    private void connectDvr(final String username, final String password) {
        // Pairing is where the typed username and password are sent, together with the token and
        // the capabilities id.
        DvrHelper.pair(dvrToken, String.valueOf(dvrCapabilities.getId()), username, password,
                new TaskCallback<DvrListResponse>() {
                    @Override
                    public void run() {
                        // The first status check is scheduled 90000 ms (90 s) after pairing calls
                        // back, whatever the pairing's outcome, since run() does not read it.
                        TaskRunner.postDelayed(TAG, "check status", () -> checkStatusAgain(), 90000L);
                    }

                    private void checkStatusAgain() {
                        checkDvrStatus();
                    }
                });
    }

    /**
     * A successful check stores the connected flag and rebuilds. The first failure schedules one
     * more check 90 s later, with dvrStatusPending set to true. A failure on that retry clears all
     * private prefs, marks DVR off for the provider and shows the login error. One pairing thus
     * leads to at most two checks, about 90 s and 180 s after pairing calls back.
     */
    private void checkDvrStatus() {
        DvrHelper.checkStatus(dvrToken, new TaskCallback<DvrStatusResponse>() {
            @Override
            public void run() {
                if (success) {
                    dvrStatusPending.set(false);
                    // The provider's DVR status is recorded before the UI update is posted.
                    ProviderHelper.setDvrStatus(AppConfig.getContext(), library.getProviderId(), null, true);
                    TaskRunner.runOnUiThread(TAG, "show dialog", () -> onDvrConnected());
                } else {
                    if (!dvrStatusPending.get()) {
                        TaskRunner.postDelayed(TAG, "check status", () -> retryStatusCheck(), 90000L);
                    } else {
                        dvrStatusPending.set(false);
                        AppConfig.getContext().getSharedPreferences("private_prefs",
                                Context.MODE_PRIVATE).edit().clear().apply();

                        ProviderHelper.setDvrStatus(AppConfig.getContext(), library.getProviderId(), null, false);
                        TaskRunner.runOnUiThread(TAG, "show login failed dialog", () -> onDvrConnectFailed());
                    }
                }
            }

            private void onDvrConnected() {
                // Runs on the UI thread. The stored flag makes the following rebuild show the DVR
                // row in its logout state.
                privatePrefs.edit().putBoolean(room.getId() + "_dvrconnected", true).apply();
                bundle.putBoolean("refresh", true);
                refreshOverview(bundle);
            }

            private void retryStatusCheck() {
                dvrStatusPending.set(true);
                checkDvrStatus();
            }

            private void onDvrConnectFailed() {
                showLoginFailedDialog(StringUtil.getString(string.login_dialog_error, library.getProviderId()));
            }
        });
    }

    /**
     * Editing depends on ControlManager's current room, not on roomControl. With no current room
     * or no device state the edit icon is hidden, as it is for control type 18. Otherwise it shows
     * when that device state has devices.
     */
    private boolean canEditDevice(DeviceControl deviceControl) {
        RoomControl rc = ControlManager.instance.getCurrentRoom();
        if (rc == null || ControlManager.instance.getCurrentRoom().getDeviceState() == null) {
            return false;
        }

        if (deviceControl.getType() == 18) {
            return false;
        }


        return ControlManager.instance.getCurrentRoom().getDeviceState().hasDevices();
    }

    /**
     * Finds the first activity whose device array contains the device; a device that is in no
     * activity cannot be deleted.
     */
    private boolean canDeleteDevice(DeviceControl deviceControl, Bundle args) {
        ActivityControl act = null;

        for (final ActivityControl activity : roomControl.getActivities()) {
            final DeviceControl[] devices = activity.getDevices();
            if (devices == null || devices.length < 1)
                continue;

            for (final DeviceControl device : devices)
                if (device.equals(deviceControl))
                    act = activity;

            if (act != null)
                break;
        }

        if (act == null)
            return false;

        // do not allow to delete the primary TV of the only activity
        if (roomControl.getActivities().size() == 1 && deviceControl.equals(act.getDevice(1)))
            return false;


        // Past those checks, deletion still needs at least two devices in the room, so a room with
        // a single device never shows a delete icon.
        return ControlManager.getDevices(roomControl).size() >= 2;
    }

    private void showDeleteRemoteDialog() {
        // This confirmation has no cancel button and keeps the builder's default cancelable
        // setting, so the back key closes it.
        confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(string.warning)
                .setMessage(string.delete_device_confirmation)
                .setPositiveButton(string.ok, (dialog, which) -> onCustomRemoteDeleted(dialog, which)).create();

        DialogUtils.show(confirmDialog);
    }

    private void onCustomRemoteDeleted(DialogInterface dialog, int which) {
        // A confirmation that arrives while the fragment is not visible does nothing: no
        // broadcast, no save, no rebuild.
        if (!isVisible()) {
            return;
        }

        // Local receivers of "update_custom_remote" get the "custom_remote_deleted" extra, sent
        // after the custom remote is disabled and the room's custom button groups are removed.
        Intent intent = new Intent("update_custom_remote");
        intent.putExtra("custom_remote_deleted", true);
        AppHelper.setCustomRemoteEnabled(roomControl, false);
        roomControl.getRoom().removeCustomButtonGroups();

        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(intent);
        Logger.debug(TAG, "###CustomRemote Deleting for " + roomControl.getRoom().getName());

        // Controls are saved, then the screen is rebuilt from the changed room.
        AppHelper.saveControls();

        bundle.putBoolean("refresh", true);
        refreshOverview(bundle);
    }

    void showDeleteDeviceDialog(final DeviceControl d) {
        // Deletion can be confirmed or cancelled only with the buttons; the back key and outside
        // taps are ignored.
        confirmDialog = new AlertDialog.Builder(getActivity())
                .setTitle(string.warning)
                .setMessage(string.delete_device_confirmation)
                .setPositiveButton(string.ok, (dialog, which) -> onDeviceDeleted(d, dialog, which))
                .setNegativeButton(string.cancel, null)
                .setCancelable(false)
                .create();
        confirmDialog.setCanceledOnTouchOutside(false);

        DialogUtils.show(confirmDialog);
    }

    private void onDeviceDeleted(DeviceControl d, DialogInterface dialog, int which) {
        if (!isVisible()) {
            return;
        }

        // The favorite's label is the brand, the type label and "Remote", e.g. brand B with type
        // label TV gives "B TV Remote". That favorite is looked up and removed for this room.
        final String fav = d.getBrand() + " " + AppHelper.getDeviceTypeLabel(d.getType()) + " Remote";
        ActivityHelper.removeFavorite(fav, ActivityHelper.findFavorite(d.getDevice(), fav, roomControl.getRoom().getId()));

        // The current activity and its id are captured before any activity is removed, so the loop
        // can tell whether the current one goes.
        final ActivityControl currentActivity = roomControl.getCurrentActivity();
        final String currentActivityId = currentActivity != null ? currentActivity.getId() : null;
        boolean isCurrentActivityRemoved = false;

        // delete device from all activities
        for (final ActivityControl activity : roomControl.getActivities()) {
            Logger.debug(TAG, " ***************** in activity: " + activity.getName());
            // Index 1 of an activity's devices is treated as its primary device; only activities
            // whose primary device has the deleted device's id are removed.
            DeviceControl primaryDevice = activity.getDevice(1);

            if (primaryDevice != null && primaryDevice.getDevice().getId().equals(d.getDevice().getId())) {
                Logger.debug(TAG, " ***************** id matches: removing activity: " + activity.getName());

                if ((currentActivityId != null) && (currentActivityId.equals(activity.getId()))) {
                    // Activity state 0 is set when the current activity is removed; a new current
                    // activity is chosen after the loop.
                    roomControl.setActivityState(0);
                    isCurrentActivityRemoved = true;
                }

                // Every branch below removes the activity from the room data, from roomControl and
                // from ControlManager. The middle branch first calls replaceDevice with the device
                // found under remoteControl's id.
                if (roomControl.hasSingleActivity()) {
                    // delete activity
                    roomControl.getRoom().removeActivity(activity.getData());
                    roomControl.removeActivity(activity);
                    ControlManager.instance.removeActivity(activity);
                } else {
                    String remoteId = null;
                    if (remoteControl != null) {
                        remoteId = remoteControl.getId();
                    }
                    // That replacement happens on remote-only form factors for activities in TV
                    // mode. On other form factors it happens when a remote is known and the
                    // deleted device's type is 2 or 20.
                    if ((FormFactorUtil.isRemoteOnly() && AppHelper.isTvMode(activity))
                            || (remoteId != null && (2 == d.getDevice().getType() || 20 == d.getDevice().getType()) && !FormFactorUtil.isRemoteOnly())) {
                        // replace the activity
                        activity.replaceDevice(ControlManager.instance.getDevice(remoteId));
                        roomControl.getRoom().removeActivity(activity.getData());
                        roomControl.removeActivity(activity);
                        ControlManager.instance.removeActivity(activity);
                    } else {
                        // delete the activity
                        roomControl.getRoom().removeActivity(activity.getData());
                        roomControl.removeActivity(activity);
                        ControlManager.instance.removeActivity(activity);
                    }
                }

                // Settings removal, the event and the device removal run once for each activity
                // whose primary device matched. A device that is primary in several activities
                // therefore reaches removeDevice once per such activity.
                AppHelper.removeActivitySettings(roomControl.getRoom().getId(), activity.getId());

                new KinesisEvent().setEventId(634)
                        .setContextId(105)
                        .setRoomId(String.valueOf(room.getIntId()))
                        .setDeviceBrand(d.getBrand())
                        .setDeviceType(d.getType())
                        .setCodesetId(String.valueOf(d.getCodesetId()))
                        .send();

                // delete device
                ControlManager.instance.removeDevice(d);
            }
        }

        // Remaining activities are patched below. When no activity is left, this block is skipped,
        // including the save and the rebuild.
        final List<ActivityControl> activities = roomControl.getActivities();
        // if deleting device affects other devices
        if (activities.size() > 0) {

            Logger.debug(TAG, " *************** isCurrentActivityRemoved: " + isCurrentActivityRemoved
                    + " -- replacement: "
                    + activities.get(0).getName());
            if (d.getDevice().getType() != 18) {
                // A device counts as related when it is all-in-one or a network device; this
                // decides both the TV mode handling and the last mode handling.
                boolean isDeviceRelated = AppHelper.isAllInOne(d) || AppHelper.isNetworkDevice(d.getDevice());
                for (final ActivityControl activity : activities) {
                    final DeviceControl device0 = activity.getDevice(0);
                    final boolean isTVMode = (device0 != null && device0.getDevice().getId()
                            .equals(d.getDevice().getId()));
                    // Both flags are read before replaceDevice runs on the activity, so they
                    // describe the activity as it was with the deleted device.
                    final boolean lastModeAffected = AppHelper.isLastModeAffected(activity, d);

                    Logger.debug(TAG, "\n\n######## ****** deleting device: "
                            + d.getDevice().getBrandName() + " from activity: " + activity.getName());
                    activity.replaceDevice(d);

                    // When a related device held index 0 (TV mode), TV mode is removed and the
                    // first network device of type 1 or 10 becomes the TV device. If no device
                    // matches, no TV device is set.
                    if (isDeviceRelated && isTVMode) {
                        AppHelper.removeTvMode(activity, getActivity());
                        final DeviceControl[] devices = activity.getDevices();

                        for (final DeviceControl device : devices) {
                            if ((device.getDevice().getType() == 1 ||
                                    device.getDevice().getType() == 10)
                                    && AppHelper.isNetworkDevice(device.getDevice())) {
                                AppHelper.setTvDevice(activity, device);
                                break;
                            }
                        }
                    }

                    // Last mode is reset and recomputed only when the activity's last mode
                    // involved the device and the device is related or of control type 24.
                    if ((isDeviceRelated || d.getType() == 24)
                            && lastModeAffected) {
                        AppHelper.resetLastMode(activity, getActivity());
                        AppHelper.updateLastMode(activity, getActivity());
                    }
                }
            }

            // If the current activity was removed, the first remaining activity becomes current;
            // otherwise the earlier current activity is set again. An exception here is caught and
            // dropped, so the save and the rebuild still run.
            try {
                if (isCurrentActivityRemoved) {
                    roomControl.setCurrentActivity(activities.get(0), 0);
                } else {
                    roomControl.setCurrentActivity(currentActivity, 0);
                }
            } catch (Exception ex) {
            }

            AppHelper.saveControls();

            // update device list
            bundle.putBoolean("refresh", true);
            refreshOverview(bundle);
        }
    }

    @Override
    public void onPause() {
        // The keyboard is hidden through the decor view of the activity window before
        // super.onPause runs.
        AppHelper
                .hideSoftKeyboard(
                        getActivity(),
                        getActivity().getWindow().getDecorView());
        super.onPause();
    }

    @Override
    public void updateActionBar() {
        // The action bar title is the room's name.
        actionBarConfig = new ActionBarConfig(ActionBarConfig.ActionBarVisibility.ActionBarShown,
                ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                room.getName(), null);
        // The rebuild runs before the new config is applied. It happens only when the fragment
        // bundle carries "refresh" and content is loaded.
        refreshOverview(bundle);
        setActionBarConfig(actionBarConfig);
    }
}
