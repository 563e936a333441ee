/*
 * Drives AdMobInterstitialController under Robolectric through three cases: a successful load,
 * show and close; a pair of failing loads; and an empty placement. Each test checks the local
 * broadcasts in arrival order and the analytics events through AdMobBannerControllerTest.eventIds.
 * Where it applies, it also checks AdManagerInterstitial's ready ad.
 */
package com.allefen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.StubsRule;
import com.allefen.ad.AdProvider;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.stubs.StubServer;
import com.allefen.ui.helper.AdManagerInterstitial;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobInterstitialControllerTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private Activity activity;
    /**
     * The actions of the four interstitial broadcasts, in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final TaskRunner.TaskCallback<Integer> callback = new TaskRunner.TaskCallback<>();

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("ACTION_INTERSTITIAL_AD_LOADED", "ACTION_INTERSTITIAL_AD_DISPLAYED",
                "ACTION_INTERSTITIAL_AD_FAILED", "ACTION_INTERSTITIAL_AD_CLOSED")) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Clears the request error that a test may have set.
        MobileAds.setRequestError(-1);
    }

    /**
     * Static and package-visible; the tests here vary only the placement id.
     */
    static AdMobInterstitialController interstitial(Activity activity, String placementId, TaskRunner.TaskCallback<Integer> callback) {
        AdProvider provider = GsonProvider.getGson().fromJson("{id: 'p3', name: 'ADMOB'}", AdProvider.class);
        return new AdMobInterstitialController(activity, 1, InterstitialSource.APP_START, provider,
                AdController.Kind.INTERSTITIAL, "page1", 0, 0, 0, placementId, callback,
                AdManagerInterstitial.getInstance(), "ctx1", null, "unit1");
    }

    @Test
    public void loadedInterstitialIsShownAndClosed() throws Exception {
        AdMobInterstitialController ad = interstitial(activity, "inter1", callback);

        ad.load();
        // A second load while the first is pending must add no events or broadcasts, which the
        // exact lists at the end check.
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ad.ready);
        assertTrue(callback.success);
        // The loaded ad registers itself as AdManagerInterstitial's ready ad.
        assertSame(ad, AdManagerInterstitial.getInstance().getReadyAd());

        ad.show(InterstitialSource.APP_START, "ctx2");
        shadowOf(Looper.getMainLooper()).idle();
        // Showing consumes the ad: ready drops, and the manager holds no ready ad.
        assertFalse(ad.ready);
        assertNull(AdManagerInterstitial.getInstance().getReadyAd());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Closes the ad as a user would; the CLOSED broadcast is expected after this.
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ACTION_INTERSTITIAL_AD_LOADED", "ACTION_INTERSTITIAL_AD_DISPLAYED",
                "ACTION_INTERSTITIAL_AD_CLOSED"), broadcasts);
        assertEquals(Arrays.asList(226, 222, 227, 225), AdMobBannerControllerTest.eventIds(stubs, 4));
        // The third event, at index 2, carries the placement id given to interstitial().
        assertEquals("inter1", stubs.analytics.events().get(2).get("placementid").getAsString());
    }

    @Test
    public void oneRequestAtATimeAndAFailureIsReported() throws Exception {
        MobileAds.setRequestError(AdRequest.ERROR_CODE_NETWORK_ERROR);
        AdMobInterstitialController ad = interstitial(activity, "inter1", callback);
        // Preset to true so the failure must clear it.
        callback.success = true;

        ad.load();
        // A load while one is pending must not start a second request, which the single FAILED
        // broadcast and the two events below check.
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(callback.success);
        assertEquals(Arrays.asList("ACTION_INTERSTITIAL_AD_FAILED"), broadcasts);
        assertEquals(Arrays.asList(226, 223), AdMobBannerControllerTest.eventIds(stubs, 2));
        // A network error is reported as AD_NOT_AVAILABLE, not as the banner's No fill text.
        assertEquals("AD_NOT_AVAILABLE", stubs.analytics.events().get(1).get("failurereason").getAsString());
    }

    @Test
    public void anEmptyPlacementLoadsNothing() throws Exception {
        AdMobInterstitialController ad = interstitial(activity, "", callback);

        ad.load();
        shadowOf(Looper.getMainLooper()).idle();

        // msg stays null, so the callback was given no message.
        assertNull(callback.msg);
        assertTrue(broadcasts.isEmpty());
        // An absence cannot be awaited, so a fixed pause gives any upload time to reach the
        // collector first.
        Thread.sleep(300);
        assertTrue(stubs.analytics.events().isEmpty());
    }
}
