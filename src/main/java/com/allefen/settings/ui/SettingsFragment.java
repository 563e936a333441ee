/*
 * Builds the about/settings list and routes its clicks. onCreateView creates the list and its
 * adapter. onActivityCreated then fills the adapter with SettingsItem rows and installs a listener
 * that switches on each item's numeric type to open a fragment on the current activity, launch a
 * browser, or cancel a purchase. Most destinations are fragments added with a bundle holding
 * menuShowing false, the parent activity class name and a page-specific title or category. A
 * debug-only section adds extra rows, including a purchase-cancel row when the stored time check
 * is valid.
 */
package com.allefen.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allefen.config.AppConfig;
import com.allefen.controller.ActionBarConfig;
import com.allefen.controller.BaseFragment;
import com.allefen.controller.FragmentNavigator;
import com.allefen.prefs.FeatureToggle;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.main.MainActivity;
import com.allefen.ui.R;
import com.allefen.ui.VoiceAssistantFragment;
import com.allefen.ui.helper.IabHelper;
import com.allefen.ui.model.PurchaseTimeCheck;
import com.allefen.util.AppHelper;
import com.allefen.util.DebugUtil;
import com.allefen.util.StringUtil;
import com.allefen.util.TaskRunner;
import com.allefen.voice.VoiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsFragment extends BaseFragment {

    /**
     * Created in onCreateView and filled in onActivityCreated, which the fragment lifecycle calls
     * later, so it is non-null by the time items are loaded.
     */
    private SettingsAdapter settingsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_main_view, container, false);

        RecyclerView settingsList = (RecyclerView) view.findViewById(R.id.settings_list);
        settingsAdapter = new SettingsAdapter();

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        settingsList.setLayoutManager(llm);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter content
        // changes.
        settingsList.setHasFixedSize(true);
        settingsList.setAdapter(settingsAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Items are loaded before the click listener is set; each click is matched on the type
        // given to its item in loadSettingsItems.
        loadSettingsItems();

        settingsAdapter.setOnItemClickListener((clickedView, clickedItem, position) -> {
            // Types with no case here, such as 41, 49, 50 and 51, do nothing when clicked.
            switch (clickedItem.getType()) {
                case 48:
                    openSendFeedback();
                    break;

                case 52:
                    openOnlineSupport();
                    break;

                case 42:
                    openTermsOfUse();
                    break;

                case 43:
                    openPrivacyPolicy();
                    break;

                case 44:
                    // Type 44 leaves the app for an external viewer through ACTION_VIEW instead of
                    // opening an in-app fragment.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/ads/ad_choices"));
                    startActivity(browserIntent);
                    break;

                case 45:
                    openCopyrightInfo();
                    break;

                case 53:
                    showCancelPurchases();
                    break;

                case 13:
                    showVoiceAssistant();

            }
        });
    }

    private void showVoiceAssistant() {
        // Uses the app's current activity rather than this fragment's host, and returns quietly
        // when there is none.
        Activity activity = AppConfig.getCurrentActivity();
        if (null == activity) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        bundle.putString("parentClazz", activity.getClass().getName());
        bundle.putString("category", StringUtil.getString(R.string.voice_assistant));
        bundle.putString("title", StringUtil.getString(R.string.voice_assistant));
        FragmentNavigator.addFragment((FragmentActivity) activity, VoiceAssistantFragment.class.getName(), bundle);
    }

    private void showCancelPurchases() {
        // The host activity must be a MainActivity, or the cast throws; without a billing helper
        // nothing happens.
        IabHelper iabHelper = ((MainActivity) getActivity()).getIabHelper();

        if (null == iabHelper) {
            return;
        }

        // The stored purchase check must exist and hold a purchase; otherwise the cancel is
        // skipped.
        PurchaseTimeCheck purchaseTimeCheck = FeatureToggle.get(PurchaseTimeCheck.IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP);

        if (null == purchaseTimeCheck || null == purchaseTimeCheck.getPurchase()) {
            return;
        }

        // The callback adds nothing to the default handling, so the outcome of the cancel is not
        // shown here.
        iabHelper.cancelPurchase(purchaseTimeCheck.getPurchase(), new TaskRunner.TaskCallback<Void>() {
            @Override
            public void execute(boolean success, Void result, String message) {
                super.execute(success, result, message);
            }
        });
    }

    private void openOnlineSupport() {
        Activity activity = AppConfig.getCurrentActivity();
        if (null == activity) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        bundle.putString("parentClazz", activity.getClass().getName());
        // The support address comes from AppHelper rather than a fixed string.
        bundle.putString("url", AppHelper.getSupportUrl());
        bundle.putString("title", StringUtil.getString(R.string.browseonlinesupport));
        FragmentNavigator.addFragment((FragmentActivity) activity, WebViewFragment.class.getName(), bundle);
    }

    private void openCopyrightInfo() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        Activity activity = AppConfig.getCurrentActivity();
        bundle.putString("parentClazz", activity.getClass().getName());
        // Only the language picks the page: default locales es-MX and es-ES both give "es" and get
        // the Spanish page, and any other language gets the default page.
        bundle.putString("url",  "es".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "https://www.vendor.example/copyrights-android-spanish" : "https://www.vendor.example/copyrights-android");
        bundle.putString("title", StringUtil.getString(R.string.label_copyright_info));
        // The target class is also stored under clazz and read back for navigation, so the bundle
        // itself names the fragment.
        bundle.putString("clazz", WebViewFragment.class.getName());
        FragmentNavigator.addFragment((FragmentActivity) activity, bundle.getString("clazz"), bundle);
    }

    private void openPrivacyPolicy() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        Activity activity = AppConfig.getCurrentActivity();
        bundle.putString("parentClazz", activity.getClass().getName());
        bundle.putString("url",  "es".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? "https://www.vendor.example/pol%C3%ADtica-de-privacidad" : "https://www.vendor.example/privacy");
        bundle.putString("title", StringUtil.getString(R.string.privacy_policy_settings));
        FragmentNavigator.addFragment((FragmentActivity) activity, WebViewFragment.class.getName(), bundle);
    }

    private void openTermsOfUse() {
        Activity activity = AppConfig.getCurrentActivity();
        if (null == activity) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        bundle.putString("parentClazz", activity.getClass().getName());
        bundle.putString("url", "https://www.vendor.example/termsofuse.html");
        bundle.putString("title", StringUtil.getString(R.string.terms_of_use_settings));
        FragmentNavigator.addFragment((FragmentActivity) activity, WebViewFragment.class.getName(), bundle);
    }

    private void loadSettingsItems() {
        // List order is display order; the INFO row of type 41 comes first and the debug rows come
        // last.
        List<SettingsItem> settingsItems = new ArrayList<>();

        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.INFO, 41, null, null, null));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 48, StringUtil.getString(R.string.send_feedback), null, null));
        // The voice assistant row appears only while voice is enabled, and click case 13 is what
        // opens it.
        if (VoiceManager.isVoiceEnabled()) {
            settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 13, StringUtil.getString(R.string.voice_assistant), null, null));
        }
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 52, StringUtil.getString(R.string.browseonlinesupport), null, null));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 42, StringUtil.getString(R.string.terms_of_use_settings), null, null));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 43, StringUtil.getString(R.string.privacy_policy_settings), null, null));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 44, StringUtil.getString(R.string.label_fb_ad_choices), null, null));
        settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 45, StringUtil.getString(R.string.label_copyright_info), null, null));

        // Debug rows are added under a header only in debug mode; the cancel-purchases row also
        // needs a valid stored time check.
        if (DebugUtil.isDebugEnabled()) {
            settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.HEADER, 49, StringUtil.getString(R.string.debug_session), null, null));
            settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.TOGGLE, 50, StringUtil.getString(R.string.ads_toast_messages), null, null));
            settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CUSTOM, 51, null, null, null));
            if (PurchaseTimeCheck.isPeelTimeCheckValid()) {
                settingsItems.add(new SettingsItem(SettingsItem.ItemCategory.CLICKABLE, 53, StringUtil.getString(R.string.cancel_purchases), null, null, null));
            }
        }

        // The whole list is replaced, and the adapter is told to redraw every row.
        settingsAdapter.setItems(settingsItems);
        settingsAdapter.notifyDataSetChanged();
    }

    private void openSendFeedback() {
        // Casting a null activity is allowed, so the null check after the cast still catches a
        // missing activity.
        FragmentActivity activity = (FragmentActivity) AppConfig.getCurrentActivity();
        if (null == activity) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("menuShowing", false);
        bundle.putString("parentClazz", activity.getClass().getName());
        bundle.putString(
                "category",
                StringUtil.getString(R.string.sendcomment));
        // Besides the common keys, this bundle sets fromSettings to true, and a KinesisEvent is
        // sent before the fragment is added.
        bundle.putBoolean("fromSettings", true);
        new KinesisEvent().setEventId(651).setContextId(105).send();
        FragmentNavigator.addFragment(activity, FeedbackFragment.class.getName(),
                bundle);
    }

    @Override
    public void updateActionBar() {
        super.updateActionBar();
        // The config is built once, with the about label as its title, and reused on later calls.
        if (actionBarConfig == null) {
            actionBarConfig = new ActionBarConfig(
                    ActionBarConfig.ActionBarVisibility.ActionBarShown,
                    ActionBarConfig.ActionBarIndicatorVisibility.IndicatorShown,
                    ActionBarConfig.ActionBarLogoVisibility.LogoHidden,
                    StringUtil.getString(R.string.label_about),
                    null);
        }
        setActionBarConfig(actionBarConfig);
    }
}
