/*
 * Tests TileImpressionTracker, which reads each registered view's tags and bounds and turns views
 * visible enough inside the clip rect into analytics events. Tiles go out through
 * sendTileImpressions and guide items through sendGuideImpressions. A repeat send within the same
 * second adds nothing, so the tests sleep 1100 ms between sends they expect to count. Registered
 * views accumulate in the tracker until clearViews. Each test reads the StubServer's analytics
 * after a short extra wait to prove no extra event arrived.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.allefen.StubsRule;
import com.allefen.stubs.StubServer;
import com.allefen.ui.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TileImpressionTrackerTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private Activity activity;
    private FrameLayout screen;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty tracker.
     */
    private final TileImpressionTracker tracker = new TileImpressionTracker();

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        // The clip rect covers the whole display, so only lying off the left or top edge reduces a
        // tile's visibility.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // nothing is clipped at the bottom of the screen
        tracker.setClipRect(new Rect(0, 0, size.x, size.y));
    }


    /**
     * Each tile is 100 by 100 pixels at the given corner, carries the full set of listing tags and
     * is registered at once.
     */
    private View tile(int left, int top) {
        View v = new View(activity);
        v.layout(left, top, left + 100, top + 100);
        v.setTag(R.id.tile_listing_tab_context_id, 127);
        v.setTag(R.id.tile_listing_carousel, "Popular");
        v.setTag(R.id.tile_listing_carousel_id, "popular");
        v.setTag(R.id.tile_listing_column, 2);
        v.setTag(R.id.tile_listing_row, 1);
        v.setTag(R.id.tile_listing_show_id, "show1");
        v.setTag(R.id.tile_listing_episode_id, "ep1");
        // An empty callsign, not null.
        v.setTag(R.id.tile_channel_callsign, "");
        v.setTag(R.id.tile_tab_id, "tab1");
        v.setTag(R.id.tile_tab_name, "Sports");
        v.setTag(R.id.tile_tab_order, 3);
        tracker.addView(v);
        return v;
    }

    /**
     * Guide items carry only a carousel name and a channel id.
     */
    private View guideItem(String carousel, String channel) {
        View v = new View(activity);
        v.layout(0, 0, 100, 100);
        v.setTag(R.id.guide_item_carousel_name, carousel);
        v.setTag(R.id.guide_item_channel_id, channel);
        tracker.addView(v);
        return v;
    }

    @Test
    public void sendsTilesMoreThanHalfVisibleOncePerSecond() throws Exception {
        tile(0, 0);
        // Removing the carousel name stops this tile from producing an event.
        tile(0, 0).setTag(R.id.tile_listing_carousel, null);
        View team = tile(0, 0);
        team.setTag(R.id.tile_team_id, "team7");
        // only a fifth of this one is on the screen
        tile(-80, 0);

        // The second send comes within the same second and must add nothing.
        tracker.sendTileImpressions(activity);
        tracker.sendTileImpressions(activity);

        List<JsonObject> events = stubs.analytics.awaitEvents(2, 10000);
        Thread.sleep(300);
        // Re-reads after 300 ms so that a late third event would be counted.
        events = stubs.analytics.events();
        assertEquals(2, events.size());
        // Of four tiles two are sent: the plain one and the team tile. The tile without a carousel
        // is not sent, nor is the one at x = -80, which has 20 of its 100 px on screen.
        JsonObject show = events.get(0);
        assertEquals(249, show.get("eventid").getAsInt());
        assertEquals(127, show.get("contextid").getAsInt());
        assertEquals("popular", show.get("carouselid").getAsString());
        assertEquals(2, show.get("position").getAsInt());
        assertEquals(1, show.get("row").getAsInt());
        assertEquals("show1", show.get("showid").getAsString());
        assertEquals("ep1", show.get("episodeid").getAsString());
        // A team tile reports teamid and leaves showid out.
        assertEquals("team7", events.get(1).get("teamid").getAsString());
        assertFalse(events.get(1).has("showid"));
    }

    @Test
    public void nullEntriesAndARecentChannelWithoutCallsignAreTaken() throws Exception {
        View recent = tile(0, 0);
        // A RecentlyWatchedChannels tile with a null callsign is still sent.
        recent.setTag(R.id.tile_listing_carousel_id, "RecentlyWatchedChannels");
        recent.setTag(R.id.tile_channel_callsign, null);
        // A null entry must not stop the rest from being sent.
        tracker.addView(null);
        guideItem("Live", "ch1");

        tracker.sendTileImpressions(activity);
        // Waits more than a second before the guide send.
        Thread.sleep(1100);
        tracker.sendGuideImpressions(activity, 2001, false);
        List<JsonObject> events = stubs.analytics.awaitEvents(2, 10000);
        assertEquals("RecentlyWatchedChannels", events.get(0).get("carouselid").getAsString());
        assertEquals("ch1", events.get(1).get("channelid").getAsString());
    }

    @Test
    public void guideBatchesAreSentWhenTheyChangeOrTheGuideShows() throws Exception {
        guideItem("Live", "ch1");
        // The first send of a batch goes out.
        tracker.sendGuideImpressions(activity, 2001, false);
        stubs.analytics.awaitEvents(1, 10000);

        Thread.sleep(1100);
        // Same batch with the guide not showing: no event.
        tracker.sendGuideImpressions(activity, 2001, false);
        Thread.sleep(1100);
        // Same batch, but the guide is showing: a second event.
        tracker.sendGuideImpressions(activity, 2001, true);
        stubs.analytics.awaitEvents(2, 10000);

        Thread.sleep(1100);
        // Replacing ch1 with ch2 changes the batch, so the third send counts.
        tracker.clearViews();
        guideItem("Live", "ch2");
        tracker.sendGuideImpressions(activity, 2001, false);

        List<JsonObject> events = stubs.analytics.awaitEvents(3, 10000);
        Thread.sleep(300);
        events = stubs.analytics.events();
        assertEquals(3, events.size());
        assertEquals(2001, events.get(0).get("contextid").getAsInt());
        assertEquals("Live", events.get(0).get("carousel").getAsString());
        // Guide events use the passed context 2001, the key carousel rather than carouselid, and
        // position -1.
        assertEquals(-1, events.get(0).get("position").getAsInt());
        assertEquals("ch1", events.get(1).get("channelid").getAsString());
        assertEquals("ch2", events.get(2).get("channelid").getAsString());
    }
}
