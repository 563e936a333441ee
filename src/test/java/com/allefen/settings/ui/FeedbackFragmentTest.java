/*
 * Robolectric tests of the feedback form that SettingsActivity shows when started with the
 * exFeedback extra. Each test builds the activity through open, which drains the main looper and
 * then takes the fragment on top. It fills fields through type and submits through send, which
 * calls the send menu item directly. Checks answer with toasts in a fixed order. The filed ticket
 * and the analytics events are read back from the stubs that StubsRule holds, and their URLs are
 * fed in through FeatureToggle. Submission finishes asynchronously, so the tests poll with short
 * sleeps and looper drains.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.allefen.StubsRule;
import com.allefen.config.ConfigKeys;
import com.allefen.control.IrRoom;
import com.allefen.controller.FragmentNavigator;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private SettingsActivity activity;
    private FeedbackFragment feedback;

    /**
     * The caller's extras are merged after the exFeedback flag, so a test adds fromSettings or
     * device details on top of the feedback route.
     */
    private void open(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("exFeedback", true).putExtras(extras);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Draining the main looper runs the work the activity posted during setup, so the fragment
        // lookup below sees the page that finally settled.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast throws ClassCastException if the activity routed to another page, so a wrong
        // route fails the test at once.
        feedback = (FeedbackFragment) FragmentNavigator.getCurrentFragment(activity);
    }

    private void send() {
        // Calls the fragment's menu handler without a toolbar, which takes the same path as
        // tapping the send action.
        feedback.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theFormIsCheckedThenFiledAsATicket() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("fromSettings", true);
        // Built only for its side effects and not kept. The control-string checked below is
        // expected to describe this room: current r1, a Watch TV activity, and one device with
        // codeset 100.
        new IrRoom();
        open(extras);

        // Each send stops at the first failing check, so fields are filled one at a time to reach
        // each message in turn: email format, then the description, then the issue type.
        type(R.id.msg_email, "not an email");
        send();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        type(R.id.msg_email, "ann@example.com");
        send();
        assertEquals("Please describe the problem", ShadowToast.getTextOfLatestToast());
        type(R.id.msg_subject, "Keys");
        type(R.id.msg_desc, "Volume does nothing");
        send();
        assertEquals("Select an issue type", ShadowToast.getTextOfLatestToast());

        ((Spinner) activity.findViewById(R.id.spinner_issue_type)).setSelection(1);
        // Points ticket filing at a stub path that serves no tickets, so this submission fails and
        // the form must stay where it is.
        FeatureToggle.put(ConfigKeys.SUPPORT_TICKETS_URL, stubsRule.stubs.url("/none"));
        send();
        // Polls up to 100 times with 50 ms sleeps, about 5 s in all. It drains the main looper
        // each round so the failure callback can show its toast.
        for (int i = 0; i < 100 && !"Error".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        // Child 0 of the flipper is the form, and a failed filing must not move on to the next
        // child.
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        // The same form is sent again without retyping, which shows the fields survive the failed
        // attempt.
        FeatureToggle.put(ConfigKeys.SUPPORT_TICKETS_URL, stubsRule.stubs.url("/tickets"));
        send();
        JsonObject ticket = stubsRule.stubs.tickets.awaitTickets(1, 10000).get(0);
        assertEquals("ann@example.com", ticket.get("email").getAsString());
        // The description is expected to be the subject and the text joined by newlines, followed
        // by an issue type line and a model line. Spinner position 1 gives Remote control, and the
        // model is N/A because none was typed.
        assertTrue(ticket.get("desc").getAsString().startsWith("Keys\nVolume does nothing\n"));
        assertTrue(ticket.get("desc").getAsString().endsWith("\nIssue Type: Remote control\nModel Number: N/A"));
        assertTrue(ticket.get("subject").getAsString().startsWith("N/A -- remote --  -- "));
        assertTrue(ticket.get("tags").getAsString().startsWith("android handset feedback remote Peel "));
        // The attachment is expected to be a shared-preferences file, whose default name ends in
        // _preferences.xml.
        assertTrue(ticket.get("attachment").getAsString().endsWith("_preferences.xml"));
        // control-string is JSON stored as a string inside the ticket's JSON, so it must be parsed
        // a second time.
        JsonObject controls = JsonParser.parseString(ticket.get("control-string").getAsString()).getAsJsonObject();
        assertEquals("r1", controls.get("current").getAsString());
        assertEquals("Watch TV", controls.getAsJsonArray("rooms").get(0).getAsJsonObject().getAsJsonArray("activities").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject tv = controls.getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonObject("device");
        assertEquals("Acme", tv.get("brand").getAsString());
        assertEquals(100, tv.get("codesetId").getAsInt());
        // Filing also sends one analytics event, which must carry event id 652.
        assertEquals(652, stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0).get("eventid").getAsInt());

        // The switch to child 1, the thank-you page, happens only after the reply arrives, so it
        // is polled the same way as the toast.
        for (int i = 0; i < 100 && ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild() != 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Thank you", shadowOf(confirm).getTitle());
    }

    @Test
    public void theIrCodeReportAsksForAModelAndQueuesItsEvent() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("feedback_device", "TV");
        extras.putString("feedback_brand", "Acme");
        open(extras);
        // A device and brand in the extras make the form a report about IR codes, which shows the
        // model-number section.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.requestcodelayout).getVisibility());

        send();
        // In this mode the model number is checked first, so an empty form names it.
        assertEquals("Please enter the model number", ShadowToast.getTextOfLatestToast());
        type(R.id.model_num, "AC-55");
        send();
        // Gives any immediate upload 300 ms to happen. The list must still be empty, because the
        // report event is only queued.
        Thread.sleep(300);
        assertTrue(stubsRule.stubs.analytics.events().isEmpty());

        // Sending any other event is expected to flush the queue, so two events arrive and the
        // queued report is first.
        new KinesisEvent(1).send();
        List<JsonObject> events = stubsRule.stubs.analytics.awaitEvents(2, 10000);
        assertEquals(652, events.get(0).get("eventid").getAsInt());
        assertEquals("AC-55", events.get(0).get("modelnumber").getAsString());
        assertEquals("IR Codes Not Working", events.get(0).get("reporttype").getAsString());
        // The TV named in feedback_device is expected as device type 1.
        assertEquals(1, events.get(0).get("devicetype").getAsInt());
    }

    @Test
    public void offlineShowsTheRetryPage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the fragment sees itself offline as it opens.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(new Bundle());

        // When offline, the retry container shows instead of the code-request section and the
        // title changes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initial_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.requestcodelayout).getVisibility());
        assertEquals("No internet", activity.getTitle());
    }
}
