/*
 * Tests DeviceSetupActivity's add form: an address whose port part is not a number is rejected on
 * the address field, and no room is added.
 */
package com.allefen.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.allefen.control.ControlManager;
import com.allefen.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupFragmentTest {

    @Test
    public void aPortThatIsNoNumberIsAnErrorOnTheAddress() {
        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
        ((EditText) setup.findViewById(R.id.setup_brand)).setText("Roku");
        EditText address = setup.findViewById(R.id.setup_address);
        // The host part is valid, but "80a" is not a number, so the whole address is rejected.
        address.setText("127.0.0.1:80a");
        setup.findViewById(R.id.setup_add).performClick();

        // The error is set on the address field, the activity stays open, and ControlManager still
        // has no rooms.
        assertEquals("Please enter the address as ip or ip:port", String.valueOf(address.getError()));
        assertFalse(setup.isFinishing());
        assertTrue(ControlManager.instance.getRooms().isEmpty());
    }
}
