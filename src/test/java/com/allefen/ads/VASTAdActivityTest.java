/*
 * Checks that the video ad activity hands its player view to the interstitial manager as the ad
 * container and finishes itself on a completion broadcast. It also checks that other actions, and
 * any broadcast that arrives after the activity has stopped, leave it running.
 */
package com.allefen.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.ui.R;
import com.allefen.ui.helper.AdManagerInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VASTAdActivityTest {

    /**
     * Idling the main looper after sending makes sure the activity's receiver has run before the
     * caller makes its assertions.
     */
    private static void broadcast(VASTAdActivity activity, String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsOnItsContainerAndFinishesWhenTheAdEnds() {
        VASTAdActivity activity = Robolectric.buildActivity(VASTAdActivity.class).setup().get();

        // assertSame compares identity, so the manager must hold this activity's own view rather
        // than a copy or a new one.
        assertSame(activity.findViewById(R.id.videoPlayerWithAdPlayback), AdManagerInterstitial.getInstance().getAdContainer());
        broadcast(activity, "ACTION_INTERSTITIAL_COMPLETED");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherActionsAndActionsWhileStoppedAreIgnored() {
        ActivityController<VASTAdActivity> controller = Robolectric.buildActivity(VASTAdActivity.class).setup();
        VASTAdActivity activity = controller.get();

        broadcast(activity, "ACTION_INTERSTITIAL_AD_LOADED");
        // After pause and stop, the CLOSED broadcast must not finish the activity; the earlier
        // LOADED broadcast is an action it does not act on at all.
        controller.pause().stop();
        broadcast(activity, "ACTION_INTERSTITIAL_AD_CLOSED");

        assertFalse(activity.isFinishing());
    }
}
