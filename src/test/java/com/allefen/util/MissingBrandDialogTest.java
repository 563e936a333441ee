/*
 * Drives MissingBrandDialog's report form through its button clicks. form() shows it for device
 * "TV" with device type 1 and group id 9, Acme in the first brand list and Zenith in the second,
 * and prefilled email, brand and model. The callback records each call as a string. A positive
 * click checks email, brand and model in that order; a failure shows a prompt whose OK reopens the
 * form with the typed values kept and focus on the failing field. A brand found in the second list
 * leads to a setup offer, any other brand to a confirmation that sends a feedback event.
 */
package com.allefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.allefen.StubsRule;
import com.allefen.ir.model.Brand;
import com.allefen.ui.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MissingBrandDialogTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private Activity activity;
    /**
     * Calls are stored as plain strings so a test compares the whole sequence with one assertion.
     */
    private final List<String> calls = new ArrayList<>();
    private final MissingBrandDialog.BrandCallback callback = new MissingBrandDialog.BrandCallback() {
        @Override
        public void onConfirmed(int deviceType) {
            calls.add("confirmed " + deviceType);
        }

        @Override
        public void onBrandSelected(int deviceType, Brand brand) {
            calls.add("selected " + brand.getBrandName());
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AlertDialog form(String email, String brand, String model) {
        MissingBrandDialog.showReportMissingBrandDialog(activity, "TV", 1, 9, Arrays.asList(new Brand(1, "Acme")),
                Arrays.asList(new Brand(2, "Zenith")), email, brand, model, null, callback, null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the newest dialog after the click's posted work has run, which is the prompt or the
     * reopened form the click produced.
     */
    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    @Test
    public void eachMissingFieldPromptsAndReopensOnIt() {
        // "bad" fails the email check first, even though brand and model are filled.
        AlertDialog prompt = click(form("bad", "Acme", "X1"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a valid email address", shadowOf(prompt).getMessage().toString());
        AlertDialog reopened = click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(field(reopened, R.id.email).isFocused());
        // The reopened form keeps the invalid email rather than clearing it.
        assertEquals("bad", field(reopened, R.id.email).getText().toString());

        field(reopened, R.id.email).setText("ann@example.com");
        field(reopened, R.id.brand).setText("");
        prompt = click(reopened, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter the brand of your TV", shadowOf(prompt).getMessage().toString());
        reopened = click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(field(reopened, R.id.brand).isFocused());
        // The model typed at the start survives two reopenings.
        assertEquals("X1", field(reopened, R.id.model).getText().toString());

        field(reopened, R.id.brand).setText("Acme");
        field(reopened, R.id.model).setText("");
        prompt = click(reopened, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter the model of your TV", shadowOf(prompt).getMessage().toString());
        assertTrue(field(click(prompt, DialogInterface.BUTTON_POSITIVE), R.id.model).isFocused());
        // No validation failure reaches the callback.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aKnownBrandIsOfferedForSetUp() {
        AlertDialog offer = click(form("ann@example.com", "zenith", "Z9"), DialogInterface.BUTTON_POSITIVE);
        // "zenith" matches the listed "Zenith" regardless of case, and the message echoes the
        // brand as typed.
        assertEquals("zenith is supported: set up your TV now.", shadowOf(offer).getMessage().toString());

        click(offer, DialogInterface.BUTTON_POSITIVE);

        // The callback receives the listed Brand, named "Zenith".
        assertEquals(Arrays.asList("selected Zenith"), calls);
        // Accepting saves the email under user_email in default preferences.
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(activity).getString("user_email", null));
    }

    @Test
    public void anotherBrandIsReportedAndConfirmed() throws Exception {
        // "Nova" is in neither list, so the form leads to a confirmation dialog.
        AlertDialog confirmation = click(form("ann@example.com", "Nova", "N1"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Confirmation", shadowOf(confirmation).getTitle().toString());
        assertFalse(confirmation == null);

        click(confirmation, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("confirmed 1"), calls);
        // The feedback event carries the typed brand and model, and the group id 9 as a string.
        JsonObject event = stubsRule.stubs.analytics.awaitEvents(1, 10000).get(0);
        assertEquals("Missing Brand", event.get("feedbacktype").getAsString());
        assertEquals("Nova", event.get("brand").getAsString());
        assertEquals("N1", event.get("model").getAsString());
        assertEquals("9", event.get("groupid").getAsString());
        assertEquals("ann@example.com", PreferenceManager.getDefaultSharedPreferences(activity).getString("user_email", null));
    }
}
