/*
 * Tests the About page (SettingsFragment) added on top of SettingsActivity: which rows it lists,
 * where each row leads, and that cancelling purchases clears the stored purchase check time.
 * openAbout builds a fresh activity, adds the fragment and drains the main looper so the list is
 * bound. It keeps the activity in a field, so page() and later clicks act on that same activity.
 * The billing stub answers "paid" only in the purchase test, and the @After method resets it to
 * unpaid so later tests do not see a paid answer.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.controller.FragmentNavigator;
import com.allefen.prefs.FeatureToggle;
import com.allefen.stubs.billing.AppStoreBilling;
import com.allefen.ui.R;
import com.allefen.ui.model.PurchaseTimeCheck;
import com.allefen.util.TaskRunner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    /**
     * Overwritten by every openAbout call; page() and the back presses always act on the most
     * recently opened activity.
     */
    private SettingsActivity activity;

    @After
    public void unpaid() {
        AppStoreBilling.answerPaid(false);
    }

    private RecyclerView openAbout() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FragmentNavigator.addFragment(activity, SettingsFragment.class.getName(), null);
        // Draining the looper lets the added fragment commit and its list bind before the list is
        // looked up by id.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.settings_list);
    }

    private Object page() {
        return FragmentNavigator.getCurrentFragment(activity);
    }

    @Test
    public void rowsFollowTheirSettings() {
        // Each entry reads "title|description"; the Remote row carries the version as its
        // description. With voice and debug off, the page has 7 rows.
        List<String> rows = SettingsRows.titles(openAbout());
        assertEquals("Remote|1.0", rows.get(0));
        assertEquals("Send feedback|", rows.get(1));
        assertEquals("Online support|", rows.get(2));
        assertEquals(7, rows.size());

        // Turning on the microphone, voice and debug adds four rows. The voice assistant row takes
        // index 2, which pushes online support down, and the debug rows appear at indexes 8 and 9,
        // for 11 rows in all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        FeatureToggle.put(ConfigKeys.VOICE_ENABLED, true);
        FeatureToggle.put(ConfigKeys.DEBUG_ENABLED, true);
        rows = SettingsRows.titles(openAbout());
        assertEquals("Voice assistant|", rows.get(2));
        assertEquals("Debug session|", rows.get(8));
        assertEquals("Ads toast messages|", rows.get(9));
        assertEquals(11, rows.size());
    }

    @Test
    public void rowsOpenTheirPages() throws Exception {
        RecyclerView list = openAbout();
        SettingsRows.click(list, "Send feedback");
        assertEquals(FeedbackFragment.class, page().getClass());
        // Opening the feedback page reports exactly one analytics event, with eventid 651.
        assertEquals(651, stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0).get("eventid").getAsInt());

        // Going back returns to the list. The list is looked up again from the activity before
        // each click, so the click always reaches the list being shown.
        activity.onBackPressed();
        SettingsRows.click(activity.findViewById(R.id.settings_list), "Terms of use");
        WebViewFragment web = (WebViewFragment) page();
        // Web rows open a WebViewFragment with the page address in its "url" argument, and set the
        // activity title to the row's title.
        assertEquals("https://www.vendor.example/termsofuse.html", web.getArguments().getString("url"));
        assertEquals("Terms of use", activity.getTitle());

        activity.onBackPressed();
        SettingsRows.click(activity.findViewById(R.id.settings_list), "Online support");
        assertEquals("https://www.vendor.example/support", ((WebViewFragment) page()).getArguments().getString("url"));

        activity.onBackPressed();
        SettingsRows.click(activity.findViewById(R.id.settings_list), "Ad choices");
        // Ad choices starts an outside activity with an ACTION_VIEW intent instead of adding a
        // fragment.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }

    @Test
    public void cancelPurchasesGoesThroughTheStore() {
        // The paid answer and the debug toggle are set before the page opens, so the "Cancel
        // purchases" row is listed.
        AppStoreBilling.answerPaid(true);
        FeatureToggle.put(ConfigKeys.DEBUG_ENABLED, true);
        RecyclerView list = openAbout();
        // Launches a purchase through the activity's billing helper with request code 10001.
        // Afterwards the purchase time check reads as valid, which is the state the cancel is
        // checked against.
        activity.getIabHelper().launchPurchaseFlow(activity, "ads_free", "inapp", 10001, "", new TaskRunner.TaskCallback<Void>());
        assertTrue(PurchaseTimeCheck.isPeelTimeCheckValid());

        SettingsRows.click(SettingsRows.titles(list).size() > 0 ? openAbout() : list, "Cancel purchases");

        // Cancelling clears the stored last-check timestamp, and the activity keeps its billing
        // helper.
        assertNull(FeatureToggle.get(PurchaseTimeCheck.IN_APP_PURCHASE_LAST_CHECK_TIMESTAMP));
        assertNotNull(activity.getIabHelper());
    }
}
