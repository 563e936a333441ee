/*
 * Decides which registered tile views are more than half on screen and logs an impression event
 * (id 249) for each. Callers register views through addView and set a clip rect.
 * sendTileImpressions builds each event from listing tags on the view. sendGuideImpressions builds
 * them from guide tags and a caller-given context id, and can skip a batch that matches the last
 * one sent. Both methods share the cached screen size and one throttle timestamp, so a call to
 * either blocks the other for a second.
 */
package com.allefen.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks tiles shown on the screen and sends an impression event for each tile
 * that is more than half visible.
 */

public class TileImpressionTracker {

    /**
     * Tag for the warning logged when a half-visible view lacks the guide carousel name tag.
     */
    private static final String LOG_TAG = "com.allefen.util.TileImpressionTracker";

    private List<View> views = new ArrayList<>();
    /**
     * Its bottom value is subtracted from the screen height to get clippedBottomY, the line below
     * which tile height counts as visible; while it is null both send methods return at once.
     */
    private Rect clipRect;
    /**
     * Filled on the first send that passes the guards, together with screenWidth and screenHeight;
     * once it is non-null the size is never read again, so it is taken only once per tracker.
     */
    private Display display;
    private int screenWidth;
    private int screenHeight;
    /**
     * Starting at -1 lets the first call pass the throttle test, since now minus -1 is always
     * above 1000.
     */
    private long lastSentTime = -1; // Avoid send many at the same time
    /**
     * Emptied and refilled on every guide pass that gets past the guards; it holds the events
     * built in that pass.
     */
    private List<KinesisEvent> guideEvents = new ArrayList<>();
    /**
     * The last guide batch actually sent, which isDifferent compares the next batch against.
     */
    private List<KinesisEvent> lastSentEvents = new ArrayList<>();

    public void setClipRect(Rect r){
        clipRect = r;
    }

    public synchronized void addView(View v) {
        views.add(v);
    }

    /**
     * Returns the backing list itself, so the send loops see the same list that addView and
     * clearViews change.
     */
    public synchronized List<View> getViews() {
        return views;
    }

    public synchronized void clearViews() {
        views.clear();
    }


    /**
     * Each guard below returns before any field changes, so a blocked call neither caches the
     * display nor moves lastSentTime.
     */
    public void sendTileImpressions(Activity a) {
        if (views.size() == 0) {
            // Don't have anything to send
            return;
        }
        if (clipRect == null) {
            // we don't have clip rect yet
            return;
        }
        if (a == null) {
            return;
        }
        if (a.isFinishing()) {
            // Activity is finishing
            return;
        }
        // Example: with lastSentTime at 10000, calls up to time 11000 return here and a call at
        // 11001 goes on.
        if (System.currentTimeMillis() - lastSentTime <= 1000) {
            // Don't send too frequent
            return;
        }
        if (display == null) {
            display = a.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }

        List<View> vs = getViews();
        if (vs.get(0) == null) {
            return;  // something goes wrong, first one is null ?!?!?
        }

        // Every tile is measured against the first view's size. If that view has no size yet,
        // tileArea is 0 and the double division gives Infinity for any positive visible area, so
        // every such tile passes the ratio test.
        int tileArea = vs.get(0).getWidth() * vs.get(0).getHeight();
        // Example: with screenHeight 1920 and clipRect.bottom 1600, clippedBottomY is 320, and
        // only the part of a tile below y = 320 counts.
        int clippedBottomY = screenHeight - clipRect.bottom;

        for (View v : vs) {
            if (v == null) {
                continue;  // A Null does not count here
            }
            // First figure out how much of the View is shown on the screen
            int[] coord = new int[2];
            v.getLocationOnScreen(coord);
            Rect rect = new Rect();
            v.getHitRect(rect);
            // Width is capped at the right screen edge and the part left of x = 0 is dropped. On a
            // 1080-wide screen, rect.left 0 and rect.right 400 give 400, while rect.left 900 and
            // rect.right 1300 give 1080 - 900 = 180.
            int visibleWidth = rect.right > screenWidth ? screenWidth - rect.left : rect.right - (rect.left > 0 ? rect.left : 0);
            int visibleHeight;
            // Example: a tile at y 1700 with rect.bottom 300 would end at 2000, past 1920, so 1920
            // - 1700 = 220 rows count; if it ends on screen, the full rect.bottom counts.
            if (coord[1] > clippedBottomY) {
                // It has some of is offscreen. In this case, use it's location Y + height instead
                visibleHeight = coord[1] + rect.bottom > screenHeight ? screenHeight - coord[1] : rect.bottom;
            } else {
                // The tile starts above the line, so only the part below it counts: y 200 with
                // rect.bottom 300 gives 300 + 200 - 320 = 180, and a tile wholly above the line
                // gives zero or less, which fails the ratio test.
                visibleHeight = rect.bottom + coord[1] - clippedBottomY;
            }
            int visibleArea = visibleWidth * visibleHeight;
            // The test is strictly more than half: a 400 by 300 tile with 180 rows visible gives
            // 72000 over 120000, which is 0.6 and passes, while exactly 0.5 fails.
            if ((double) visibleArea / tileArea > 0.5) {
                // 50% of visible
                // Now check what to send
                // Tiles with incomplete tag data are skipped
                if (hasTileTags(v)) {
                    // The Integer casts below rely on hasTileTags having checked these tags'
                    // types. Position is filled from the column tag, the same as column.
                    KinesisEvent event = new KinesisEvent()
                            .setEventId(249)
                            .setContextId(((Integer) v.getTag(R.id.tile_listing_tab_context_id)).intValue())
                            .setCarousel(v.getTag(R.id.tile_listing_carousel).toString())
                            .setCarouselId(v.getTag(R.id.tile_listing_carousel_id).toString())
                            .setColumn(((Integer) v.getTag(R.id.tile_listing_column)).intValue())
                            .setPosition(((Integer) v.getTag(R.id.tile_listing_column)).intValue());
                    Integer rowNumber = (Integer) v.getTag(R.id.tile_listing_row);
                    // A channel id is attached only for the RecentlyWatchedChannels carousel, in
                    // any letter case, and only when the callsign tag is present and non-empty;
                    // hasTileTags does not require that tag, hence the null check.
                    if ("RecentlyWatchedChannels".equalsIgnoreCase(v.getTag(R.id.tile_listing_carousel_id).toString()) && v.getTag(R.id.tile_channel_callsign) != null && !TextUtils.isEmpty(v.getTag(R.id.tile_channel_callsign).toString())) {
                        event.setChannelId(v.getTag(R.id.tile_channel_callsign).toString());
                    }
                    // A row of -1 or lower leaves the row field unset on the event.
                    if (rowNumber.intValue() > -1) {
                        event.setRow(((Integer) v.getTag(R.id.tile_listing_row)).intValue());
                    }
                    // hasTileTags has required the tab id and tab name tags to be non-null, so
                    // only emptiness is tested; an empty value is left off the event.
                    if (!TextUtils.isEmpty(v.getTag(R.id.tile_tab_id).toString())) {
                        event.setTabId(v.getTag(R.id.tile_tab_id).toString());
                    }
                    if (!TextUtils.isEmpty(v.getTag(R.id.tile_tab_name).toString())) {
                        event.setTabName(v.getTag(R.id.tile_tab_name).toString());
                    }
                    // Tab order follows the same -1 rule as row.
                    if (((Integer) v.getTag(R.id.tile_tab_order)).intValue() > -1) {
                        event.setTabOrder(((Integer) v.getTag(R.id.tile_tab_order)).intValue());
                    }
                    // Exactly one send happens per passing tile. With no team tag, show and
                    // episode ids are added when the show id is non-empty, and hasTileTags has
                    // then required both tags. With a non-empty team tag, the team id is added.
                    // Otherwise the bare event goes out.
                    if (v.getTag(R.id.tile_team_id) == null) {
                        if (!TextUtils.isEmpty(v.getTag(R.id.tile_listing_show_id).toString())) {
                            event.setShowId(v.getTag(R.id.tile_listing_show_id).toString())
                                    .setEpisodeId(v.getTag(R.id.tile_listing_episode_id).toString())
                                    .send();
                        }else{
                            event.send();
                        }
                    } else if (!TextUtils.isEmpty(v.getTag(R.id.tile_team_id).toString())) {
                        event.setTeamId(v.getTag(R.id.tile_team_id).toString())
                                .send();
                    }else{
                        event.send();
                    }
                }
            }
        }
        // Stamped after the loop even when no tile qualified, so any call that passes the guards
        // starts a new one-second quiet period.
        lastSentTime = System.currentTimeMillis();
    }

    // sends impressions for guide carousel items
    public void sendGuideImpressions(Activity a, int contextId, boolean showGuide) {
        if (views.size() == 0) {
            // Don't have anything to send
            return;
        }
        if (clipRect == null) {
            // we don't have clip rect yet
            return;
        }
        if (a == null) {
            return;
        }
        if (a.isFinishing()) {
            // Activity is finishing
            return;
        }
        if (System.currentTimeMillis() - lastSentTime <= 1000) {
            // Don't send too frequent
            return;
        }
        if (display == null) {
            display = a.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        List<View> vs = getViews();
        if (vs.get(0) == null) {
            return;  // something goes wrong, first one is null ?!?!?
        }

        int tileArea = vs.get(0).getWidth() * vs.get(0).getHeight();
        int clippedBottomY = screenHeight - clipRect.bottom;
        // Emptied here, not at the end, so after the call the list still holds this pass's events.
        guideEvents.clear();
        for (View view : vs) {
            if (view == null) {
                continue;  // A Null does not count here
            }
            // First figure out how much of the View is shown on the screen
            int[] coord = new int[2];
            view.getLocationOnScreen(coord);
            Rect rect = new Rect();
            view.getHitRect(rect);
            int visibleWidth = rect.right > screenWidth ? screenWidth - rect.left : rect.right - (rect.left > 0 ? rect.left : 0);
            int visibleHeight;
            if (coord[1] > clippedBottomY) {
                // It has some of is offscreen. In this case, use it's location Y + height instead
                visibleHeight = coord[1] + rect.bottom > screenHeight ? screenHeight - coord[1] : rect.bottom;
            } else {
                visibleHeight = rect.bottom + coord[1] - clippedBottomY;
            }
            int visibleArea = visibleWidth * visibleHeight;
            if ((double) visibleArea / tileArea > 0.5) {
                // 50% of visible
                // Now check what to send
                if (isGuideItem(view)) {

                    // The (int) casts need an Integer in those tags. When a tag is absent,
                    // position and tab order fall back to -1 and the text fields to null, so a
                    // view is never skipped for a missing optional tag.
                    guideEvents.add(new KinesisEvent()
                                .setEventId(249)
                                .setContextId(contextId)
                                .setCarousel(view.getTag(R.id.guide_item_carousel_name) != null ? view.getTag(R.id.guide_item_carousel_name).toString() : null)
                                .setTabId(view.getTag(R.id.guide_item_tab_id) != null ? view.getTag(R.id.guide_item_tab_id).toString() : null)
                                .setTabName(view.getTag(R.id.guide_item_tab_name) != null ? view.getTag(R.id.guide_item_tab_name).toString() : null)
                                .setPosition(view.getTag(R.id.guide_item_tile_pos) != null ? (int) view.getTag(R.id.guide_item_tile_pos) : -1)
                                .setTabOrder(view.getTag(R.id.guide_item_tab_order) != null ? (int) view.getTag(R.id.guide_item_tab_order) : -1)
                                .setChannelId(view.getTag(R.id.guide_item_channel_id) != null ? view.getTag(R.id.guide_item_channel_id).toString() : null)
                                .setChannelNumber(view.getTag(R.id.guide_item_channel_number) != null ? view.getTag(R.id.guide_item_channel_number).toString() : null)
                        );
                } else {
                    Logger.warn(LOG_TAG, "invalid guide view ");
                }
            }
        }

        // The second operand reduces to isDifferent, so a batch goes out when showGuide is true or
        // when it differs from the last batch sent. An empty pass after a non-empty one counts as
        // different: it sends nothing and empties lastSentEvents.
        if (showGuide || (!showGuide && isDifferent(guideEvents, lastSentEvents))) {
            for (KinesisEvent event : guideEvents) {
                event.send();
            }
            lastSentEvents.clear();
            // Holds the same event objects, not copies; the next guideEvents.clear empties only
            // that list, so these stay for the next comparison.
            lastSentEvents.addAll(guideEvents);
        }
        lastSentTime = System.currentTimeMillis();
    }

    /**
     * Compares the lists pair by pair by index, so the same events in another order count as
     * different. Only event id, context id, carousel, tab id, channel id and channel number are
     * compared; a change in tab name, position or tab order alone gives false. An empty second
     * list always gives true, so the first guide batch is always sent.
     */
    private boolean isDifferent(List<KinesisEvent> events1, List<KinesisEvent> events2) {
        if (events2.isEmpty() || events1.size() != events2.size()) {
            return true;
        }
        for (int i = 0; i < events1.size(); ++i) {
            KinesisEvent event1 = events1.get(i);
            KinesisEvent event2 = events2.get(i);

            // These casts unbox values read back by key name, so both events must hold Integers
            // under eventid and contextid.
            if (((int) event1.get("eventid")) != ((int) event2.get("eventid"))) {
                return true;
            }
            if (((int) event1.get("contextid")) != ((int) event2.get("contextid"))) {
                return true;
            }
            if (!TextUtil.isEqual((String) event1.get("carousel"), (String) event2.get("carousel"))) {
                return true;
            }
            if (!TextUtil.isEqual((String) event1.get("tabid"), (String) event2.get("tabid"))) {
                return true;
            }
            if (!TextUtil.isEqual((String) event1.get("channelid"), (String) event2.get("channelid"))) {
                return true;
            }
            if (!TextUtil.isEqual((String) event1.get("channelnumber"), (String) event2.get("channelnumber"))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Accepts a view only if it has either a team id tag or both show and episode id tags. It must
     * also have carousel, carousel id, tab id and tab name tags, and Integer row, column, context
     * id and tab order tags. The Integer checks back the unboxing casts in sendTileImpressions.
     */
    private static boolean hasTileTags(View v) {
        if (v == null) {
            return false;
        }
        if (v.getTag(R.id.tile_team_id) == null) {
            if (v.getTag(R.id.tile_listing_show_id) == null) {
                return false;
            }
            if (v.getTag(R.id.tile_listing_episode_id) == null) {
                return false;
            }
        }
        if ((v.getTag(R.id.tile_listing_show_id) == null || v.getTag(R.id.tile_listing_episode_id) == null) && v.getTag(R.id.tile_team_id) == null) {
            return false;
        }
        if (v.getTag(R.id.tile_listing_carousel) == null) {
            return false;
        }
        if (v.getTag(R.id.tile_listing_carousel_id) == null) {
            return false;
        }
        if (v.getTag(R.id.tile_listing_row) == null) {
            return false;
        }
        if (!(v.getTag(R.id.tile_listing_row) instanceof Integer)) {
            return false;
        }
        if (v.getTag(R.id.tile_listing_column) == null) {
            return false;
        }
        if (!(v.getTag(R.id.tile_listing_column) instanceof Integer)) {
            return false;
        }
        if (v.getTag(R.id.tile_listing_tab_context_id) == null) {
            return false;
        }
        if (!(v.getTag(R.id.tile_listing_tab_context_id) instanceof Integer)) {
            return false;
        }
        if (v.getTag(R.id.tile_tab_id) == null) {
            return false;
        }
        if (v.getTag(R.id.tile_tab_name) == null) {
            return false;
        }
        if (v.getTag(R.id.tile_tab_order) == null) {
            return false;
        }
        if (!(v.getTag(R.id.tile_tab_order) instanceof Integer)) {
            return false;
        }
        return true;
    }

    /**
     * Only the carousel name tag decides; the other guide tags are optional and are read with null
     * fallbacks.
     */
    private static boolean isGuideItem(View v) {
        if (v == null) {
            return false;
        }
        return v.getTag(R.id.guide_item_carousel_name) != null;
    }
}
