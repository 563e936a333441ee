/*
 * Drives AdMobBannerController under Robolectric against the StubServer's analytics collector. One
 * test loads and renders a banner and checks its size and events. The other makes the request fail
 * with no fill and checks the wait, the reported reason and the logged size error. eventIds,
 * shared with the interstitial test, collects event ids in arrival order.
 */
package com.allefen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.allefen.StubsRule;
import com.allefen.ad.AdDetails;
import com.allefen.ad.AdProvider;
import com.allefen.stubs.StubServer;
import com.allefen.util.TaskRunner;
import com.allefen.util.json.GsonProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobBannerControllerTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private Activity activity;
    private FrameLayout container;
    /**
     * The controller reports its result here, and the tests read success after the looper has run.
     */
    private final TaskRunner.TaskCallback<Integer> callback = new TaskRunner.TaskCallback<>();

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        // Resets the request error to -1 so that a failing test's error does not carry into the
        // next test.
        MobileAds.setRequestError(-1);
    }

    private AdMobBannerController banner(AdDetails adDetails) {
        // Gson parses this single-quoted JSON into the provider, and its name comes back as
        // providername in the impression.
        AdProvider provider = GsonProvider.getGson().fromJson("{id: 'p7', name: 'ADMOB', size: '320,50'}", AdProvider.class);
        return new AdMobBannerController(activity, 2, "ad1", provider, AdController.Kind.BANNER, "home_banner", adDetails,
                0, "placement1", callback);
    }

    /**
     * The ids of the events the collector has once count have come and no more follow.
     */
    static List<Integer> eventIds(StubServer stubs, int count) throws InterruptedException {
        stubs.analytics.awaitEvents(count, 10000);
        // The tests compare the whole list, so this pause lets an extra, late event show up and
        // fail them.
        Thread.sleep(300);
        List<Integer> ids = new ArrayList<>();
        for (JsonObject event : stubs.analytics.events()) {
            ids.add(event.get("eventid").getAsInt());
        }
        return ids;
    }

    @Test
    public void loadedBannerIsRenderedAndSendsOneImpression() throws Exception {
        AdMobBannerController banner = banner(null);

        banner.load();
        // Runs the load's queued main-thread work, after which the callback and the loaded-ads
        // list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callback.success);
        assertTrue(AdManager.getInstance().getLoadedAds().contains(banner));

        banner.render(container, "home", "2001", 320, 50);
        banner.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A second resume after another 1100 ms must not send a second impression, which the exact
        // four-event list below checks.
        banner.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        AdView ad = (AdView) container.getChildAt(0);
        assertEquals(1, container.getChildCount());
        assertEquals(320, ad.getAdSize().getWidth());
        assertEquals(50, ad.getAdSize().getHeight());
        assertEquals(Arrays.asList(226, 222, 231, 227), eventIds(stubs, 4));
        // Index 3 is the impression, the last of the four ids.
        JsonObject impression = stubs.analytics.events().get(3);
        assertEquals("placement1", impression.get("placementid").getAsString());
        assertEquals("ADMOB", impression.get("providername").getAsString());
        // The render's "2001" argument comes back as both contextid and adunit.
        assertEquals("2001", impression.get("contextid").getAsString());
        assertEquals("2001", impression.get("adunit").getAsString());
    }

    @Test
    public void failureWaitsAndIsReportedWithItsReasonAndABadSlotSizeIsLogged() throws Exception {
        MobileAds.setRequestError(AdRequest.ERROR_CODE_NO_FILL);
        // A width of 'wide' cannot be parsed, which the controller logs as an error with a
        // NumberFormatException; 300 ms is the no-fill wait.
        AdMobBannerController banner = banner(GsonProvider.getGson().fromJson(
                "{size: 'wide,50', waitTimes: {wait_on_no_fill_ms: 300}}", AdDetails.class));

        // Preset to true so the assertion below shows that the failure cleared it.
        callback.success = true;
        banner.load();
        long start = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();

        // nanoTime measures real time, so the 300 ms wait is spent while idle() runs.
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertFalse(callback.success);
        assertEquals(Arrays.asList(226, 223), eventIds(stubs, 2));
        assertEquals("No fill", stubs.analytics.events().get(1).get("failurereason").getAsString());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.allefen.ads.AdMobBannerController")) {
            // |= keeps scanning every entry under the controller's class-name tag.
            logged |= item.type == Log.ERROR && item.throwable instanceof NumberFormatException;
        }
        assertTrue(logged);
    }
}
