/*
 * Robolectric test of the input setup reached from SettingsActivity's config page. Choosing the
 * input row opens a test in which each page sends one input's IR code: No moves on, and Yes keeps
 * that input. The room from IrRoom records every code sent in room.sent, and the assertions
 * compare it as frequency:[pattern] strings. ControlManager holds the activity's saved inputs. The
 * test reloads it to check that the choice persists and is used when the activity launches.
 */
package com.allefen.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allefen.StubsRule;
import com.allefen.control.ControlManager;
import com.allefen.control.IrRoom;
import com.allefen.controller.FragmentNavigator;
import com.allefen.ir.model.IrCodeset;
import com.allefen.model.Input;
import com.allefen.ui.R;
import com.allefen.util.AppHelper;
import com.allefen.widget.TestBtnViewPager;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InputConfigFragmentTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private SettingsActivity activity;

    /**
     * Pager pages carry the tag btnView plus their index, so the lookup reaches the small test
     * button on whichever page is current.
     */
    private void press() {
        TestBtnViewPager pager = activity.findViewById(R.id.test_btn_viewpager);
        pager.findViewWithTag("btnView" + pager.getCurrentItem()).findViewById(R.id.test_other_btn_small_view).performClick();
    }

    @Test
    public void testPagesSwitchInputsAndYesReturnsTheInput() throws Exception {
        IrRoom room = new IrRoom();
        // HDMI2 is saved and has a code of its own
        room.tv.getCommands().put("HDMI2", new IrCodeset("100", "HDMI2", "HDMI2", "9000,6", 1, "38000", "N"));
        // Activity a1 already maps id 7 to HDMI2, which gives the flow a saved input to start
        // from.
        ControlManager.instance.getActivity("a1").getInputs().put("7", "HDMI2");
        Intent intent = new Intent().putExtra("is_config", true).putExtra("id", "7").putExtra("activity_id", "a1")
                .putExtra("inputs", new Input[]{new Input("HDMI1"), new Input("HDMI2")})
                .putStringArrayListExtra("inputNames", new ArrayList<>(Arrays.asList("HDMI1", "HDMI2")));
        // the extras reach the activity through a Parcel, as from another process
        Parcel parcel = Parcel.obtain();
        // A Parcel round trip turns the Input[] extra into a Parcelable[], so the activity must
        // read the inputs without casting to the original array type.
        parcel.writeBundle(intent.getExtras());
        // Rewinds to the start before reading; without it readBundle would read past the written
        // data.
        parcel.setDataPosition(0);
        intent.replaceExtras(parcel.readBundle());
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ViewGroup config = (ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView();
        // Child 1 of the config view is the input row that starts the test.
        config.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper flipper = (ViewFlipper) FragmentNavigator.getCurrentFragment(activity).getView();
        // The instructions name the device type being set up.
        assertTrue(((TextView) activity.findViewById(R.id.input_message)).getText().toString().contains("TV"));

        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No on the first page moves the pager to HDMI2's page, so the press that follows sends
        // HDMI2's own 9000,6 code.
        activity.findViewById(R.id.no_btn).performClick();
        press();
        // back on the test step returns to the instructions
        activity.onBackPressed();
        assertEquals(0, flipper.getDisplayedChild());
        activity.findViewById(R.id.btnNext).performClick();
        press();
        // Exactly two codes were sent. After Back and Next the pager is on the first input again,
        // so the second press sent HDMI1's 9000,5 rather than HDMI2's code.
        assertEquals("[38000:[9000, 6], 38000:[9000, 5]]", room.sent.toString());
        activity.findViewById(R.id.yes_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes launches the activity with the input just confirmed
        assertEquals("38000:[9000, 5]", room.sent.get(room.sent.size() - 1));

        // The config row now shows HDMI1, the input just confirmed.
        assertEquals("HDMI1", ((Button) ((ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView()).getChildAt(1)).getText());
        // Confirming sends one analytics event with ids 694 and 105 and the chosen input's name.
        JsonObject event = stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0);
        assertEquals(694, event.get("eventid").getAsInt());
        assertEquals(105, event.get("contextid").getAsInt());
        assertEquals("HDMI1", event.get("input").getAsString());

        // the input is kept with the controls: it shows again after a restart, and launching the
        // activity switches the TV to it
        ControlManager.instance.load(activity);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("HDMI1", ((Button) ((ViewGroup) FragmentNavigator.getCurrentFragment(activity).getView()).getChildAt(1)).getText());
        // Clearing the log first means the one code left after the launch comes from the input
        // switch.
        room.sent.clear();
        AppHelper.launchActivity(ControlManager.instance.getActivity("a1"), activity);
        assertEquals("[38000:[9000, 5]]", room.sent.toString());
    }
}
