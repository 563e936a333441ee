/*
 * Robolectric tests of the codeset test that SettingsActivity opens for one command, here Power,
 * with candidate codesets passed as JSON. open builds the room, the candidates and the intent,
 * then taps the config row so the pager of test pages appears. press sends the current page's code
 * and no answers No. The tests follow what No, the help message, the report link, Yes and Back do
 * to the pager, to the TV's stored codes and to the analytics events in StubsRule. fromWidget
 * changes where Yes leads and is read by open, so it must be set first.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allefen.StubsRule;
import com.allefen.control.IrRoom;
import com.allefen.controller.FragmentNavigator;
import com.allefen.data.PeelData;
import com.allefen.ir.model.IrCodeset;
import com.allefen.ui.R;
import com.allefen.util.json.GsonProvider;
import com.allefen.widget.TestBtnViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IrCodesetTestFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private IrRoom room;
    private SettingsActivity activity;
    private boolean fromWidget;

    /**
     * The TV's settings open the test of Power codesets 201, 202... (below 0: an empty string, no list).
     */
    private TestBtnViewPager open(int count) {
        // Each call replaces room and activity, so a test that opens twice checks only the latest
        // screen.
        room = new IrRoom();
        // as a device set up in the app, the TV keeps its codes with the controls, not in the IR code store
        room.tv.getDevice().setCodesetId(99);
        List<IrCodeset> codesets = new ArrayList<>();
        // Candidate i gets codeset id 200+i and pattern 100,i at frequency 36000, so the sent log
        // tells pages apart: index 0 sends 100,1 and index 4 sends 100,5.
        for (int i = 1; i <= count; i++) {
            codesets.add(new IrCodeset(String.valueOf(200 + i), "Power", "p" + i, "100," + i, 2, "36000", "N"));
        }
        // A count of zero gives an empty JSON array and a negative count gives an empty string.
        // Both must lead to the report page.
        Intent intent = new Intent().putExtra("is_config", true).putExtra("id", "7").putExtra("cmd", "Power").putExtra("fromEpgWidget", fromWidget)
                .putExtra("brand", "{\"id\":3,\"brandName\":\"Acme\"}")
                .putExtra("codesetlist", count < 0 ? "" : GsonProvider.getGson().toJson(codesets));
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView()).getChildAt(1).performClick();
        // Runs the posted fragment change so the pager exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.test_btn_viewpager);
    }

    private void press(TestBtnViewPager pager) {
        // This flow uses the large test button on the current page, found by its btnView tag.
        pager.findViewWithTag("btnView" + pager.getCurrentItem()).findViewById(R.id.test_other_btn_large_view).performClick();
    }

    private void no() {
        activity.findViewById(R.id.no_btn).performClick();
    }

    @Test
    public void pagesSendTheirCodesAndYesKeepsTheOneThatWorks() throws Exception {
        TestBtnViewPager pager = open(5);
        // Opening the test sends one event before any press. Its id and command are joined so one
        // assertion covers both.
        assertEquals("655 Power", eventAndCommand(stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0)));
        press(pager);
        no();
        press(pager);
        // Only pages 0 and 1 were pressed, so the log holds exactly their two codes in order.
        assertEquals("[36000:[100, 1], 36000:[100, 2]]", room.sent.toString());
        no();
        no();
        no();
        // the fourth page's No shows the help once, which leads on
        View help = activity.findViewById(R.id.help_test_msg_layout);
        assertEquals(View.VISIBLE, help.getVisibility());
        // The pager still at index 3 shows that this No did not advance. Clicking the help moves
        // it to index 4, the last candidate.
        assertEquals(3, pager.getCurrentItem());
        help.performClick();
        assertEquals(4, pager.getCurrentItem());
        no();
        // No on the last page does not advance; it replaces the message with the missing-code
        // report.
        assertTrue(((TextView) activity.findViewById(R.id.turn_on_msg)).getText().toString().contains("Report the missing code"));

        // Sends 100,5 from the fifth candidate, the code that Yes keeps.
        press(pager);
        activity.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigFragment.class, FragmentNavigator.getCurrentFragment(activity).getClass());
        // kept as a new codeset, above every id the store has, with the TV's other codes
        assertEquals(206, room.tv.getCodesetId());
        IrCodeset power = room.tv.getCommands().get("Power");
        // The kept Power code is the fifth candidate's with flag N, and HDMI1 from the TV's
        // earlier codes is still there.
        assertEquals("100,5 N HDMI1", power.getIrCode() + " " + power.getInputFlag() + " " + room.tv.getCommands().get("HDMI1").getFunctionName());
        assertEquals(665, stubsRule.stubs.analytics.awaitEvents(2, 10000).get(1).get("eventid").getAsInt());
    }

    private static String eventAndCommand(com.google.gson.JsonObject event) {
        return event.get("eventid").getAsInt() + " " + event.get("command").getAsString();
    }

    private Fragment page() {
        return FragmentNavigator.getCurrentFragment(activity);
    }

    @Test
    public void lastNoReportsTheMissingCodeAndBackRestoresTheOriginal() {
        TestBtnViewPager pager = open(2);
        // The right arrow moves straight to page 1 without a No, so pressing sends only the second
        // code.
        ShadowView.clickOn(activity.findViewById(R.id.test_pager_right_btn));
        assertEquals(1, pager.getCurrentItem());
        press(pager);
        assertEquals("[36000:[100, 2]]", room.sent.toString());
        // Page 1 is the last of two, so No shows the report text.
        no();
        Spanned report = (Spanned) ((TextView) activity.findViewById(R.id.turn_on_msg)).getText();
        // Only non-URL clickable spans are fired; a URLSpan would start an outside URL intent
        // instead of the in-app report.
        for (ClickableSpan link : report.getSpans(0, report.length(), ClickableSpan.class)) {
            if (!(link instanceof URLSpan)) {
                link.onClick(pager);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The feedback page gets the brand name from the brand JSON and the id of the page tested,
        // 202.
        assertEquals("Acme|202", page().getArguments().getString("feedback_brand") + "|" + page().getArguments().getString("testedCodeset"));

        activity.onBackPressed();
        // Two Backs leave feedback and then the test, which returns to the config page.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConfigFragment.class, page().getClass());
        // Leaving without Yes puts codeset 99 back on the TV.
        assertEquals(99, room.tv.getCodesetId());
        room.tv.sendCommandWithDelay("Power", -1);
        // Entry 0 is the tested 100,2 press, and entry 1 is the TV's own Power code sent after the
        // restore.
        assertEquals("38000:[9000, 5]", room.sent.get(1));
    }

    @Test
    public void noCodesetsReportTheMissingCodeset() {
        // Zero codesets and a missing list both go straight to the feedback page for the command.
        open(0);
        assertEquals("Power", page().getArguments().getString("feedback_command"));
        open(-1);
        assertEquals("Power", page().getArguments().getString("feedback_command"));
    }

    @Test
    public void fromTheWidgetYesTakesTheWholeCodesetAndReturnsThere() {
        fromWidget = true;
        TestBtnViewPager pager = open(2);
        Map<String, IrCodeset> codes = new HashMap<>();
        codes.put("Mute", new IrCodeset("202", "Mute", "m", "100,9", 2, "36000", "N"));
        // Stores codeset 202 with a Mute code in the data layer, so Yes from the widget path can
        // take all of its commands and not only Power.
        PeelData.getData().updateNewIrCodes(0, 202, 2, null, codes, null);
        // One No moves to page 1, whose codeset is 202.
        no();
        activity.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // From the widget, Yes finishes the activity instead of returning to the config page.
        assertTrue(activity.isFinishing());
        assertEquals(202, room.tv.getCodesetId());
        // Mute was never tested, so its presence shows the whole codeset 202 was taken.
        assertEquals("100,9", room.tv.getCommands().get("Mute").getIrCode());
    }
}
