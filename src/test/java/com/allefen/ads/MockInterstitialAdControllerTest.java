/*
 * Tests a controller that replays a queue of scripted AdEvent entries in place of a real
 * interstitial, checking its loaded state, the local broadcast sent when an ad is displayed, and
 * the analytics events recorded on the stub server. Each mock wraps an AdMob-style interstitial
 * built around the shared callback field, so callback.success reflects the most recent load.
 * Events are used in queue order: load() takes the next one, then show() takes the one after it. A
 * queued event that disagrees with the call makes load() throw IllegalArgumentException.
 */
package com.allefen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.StubsRule;
import com.allefen.ads.MockInterstitialAdController.State;
import com.allefen.ads.interstitial.InterstitialSource;
import com.allefen.stubs.StubServer;
import com.allefen.util.TaskRunner;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockInterstitialAdControllerTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private Activity activity;
    /**
     * Shared by every controller this test builds; its success flag is read right after load() to
     * see whether the replayed load was reported as succeeding.
     */
    private final TaskRunner.TaskCallback<Integer> callback = new TaskRunner.TaskCallback<>();

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }


    /**
     * The events are copied into a LinkedList, which supports removal, unlike the fixed-size view
     * that Arrays.asList returns.
     */
    private MockInterstitialAdController mock(AdEvent... events) {
        return new MockInterstitialAdController(
                AdMobInterstitialControllerTest.interstitial(activity, "inter1", callback), new LinkedList<>(Arrays.asList(events)));
    }

    @Test
    public void replaysTheQueuedLoadAndShow() throws Exception {
        List<Intent> displayed = new ArrayList<>();
        // Counts display broadcasts so the test can check that exactly one is sent, and that it
        // carries the source's context id.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                displayed.add(intent);
            }
        }, new IntentFilter("ACTION_INTERSTITIAL_AD_DISPLAYED"));
        // A successful LOADING event followed by a SHOWING event; the last float, 0.4, later
        // appears as the pcr value of the fourth analytics event.
        MockInterstitialAdController mock = mock(
                new AdEvent(State.LOADING, null, -1, true, 900, 2.5f, 0.4f),
                new AdEvent(State.SHOWING, 2.5f, 0, true, 900, 2.5f, 0.4f));

        mock.load();
        assertTrue(mock.isLoaded());
        assertTrue(callback.success);
        mock.show(InterstitialSource.APP_START, "ctx2");
        assertFalse(mock.isLoaded());
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper must
        // be idled before the receiver's list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, displayed.size());
        assertEquals(InterstitialSource.APP_START.getContextId(), displayed.get(0).getIntExtra("source", -1));
        // The first four analytics event ids, in the order they were logged: load and show
        // together record this exact sequence.
        assertEquals(Arrays.asList(226, 222, 232, 227), AdMobBannerControllerTest.eventIds(stubs, 4));
        List<JsonObject> events = stubs.analytics.events();
        assertEquals(0.4f, events.get(3).get("pcr").getAsFloat(), 0.001f);
        // The second event names the APP_START source as "homescreen".
        assertEquals("homescreen", events.get(1).get("sourcename").getAsString());
    }

    @Test
    public void aShowIsDisplayedWithNoListener() throws Exception {
        // A real controller built with null for its optional collaborators shows that a replayed
        // show still records the same four events when there is nothing to notify.
        InterstitialController noListener = new AdMobInterstitialController(activity, 1, InterstitialSource.APP_START, null,
                AdController.Kind.INTERSTITIAL, "page1", 0, 0, 0, "inter1", callback, null, "ctx1", null, "unit1");
        MockInterstitialAdController mock = new MockInterstitialAdController(noListener, new LinkedList<>(Arrays.asList(
                new AdEvent(State.LOADING, null, -1, true, 0, 1f, 0f), new AdEvent(State.SHOWING, 1f, -1, true, 0, 1f, 0f))));

        mock.load();
        mock.show(InterstitialSource.APP_START, "ctx2");

        assertEquals(Arrays.asList(226, 222, 232, 227), AdMobBannerControllerTest.eventIds(stubs, 4));
    }

    @Test
    public void aMismatchThrowsAndAFailedLoadLeavesNothingToShow() throws Exception {
        // The first event's false marks a failed load; the second is a LOADING event whose values
        // do not match, used to trigger the exception.
        MockInterstitialAdController mock = mock(
                new AdEvent(State.LOADING, null, -1, false, 0, 1f, 0f),
                new AdEvent(State.LOADING, 2f, -1, true, 0, 1f, 0f));

        mock.load();
        assertFalse(callback.success);
        // Showing after a failed load must not throw, and must leave the mock unloaded.
        mock.show(InterstitialSource.APP_START, "ctx2");
        assertFalse(mock.isLoaded());
        try {
            mock.load();
            fail();
        } catch (IllegalArgumentException expected) {
            // The message includes both mismatching values, here 2.0 and 1.0.
            assertTrue(expected.getMessage().contains("2.0, 1.0"));
        }
        // Waits up to ten seconds for three events instead of reading them at once, because they
        // can be logged after load() returns.
        List<JsonObject> events = stubs.analytics.awaitEvents(3, 10000);
        assertEquals(223, events.get(1).get("eventid").getAsInt());
        assertEquals("No fill", events.get(1).get("failurereason").getAsString());
    }
}
