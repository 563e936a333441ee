/*
 * Runs the 2014-model IP TV control against a local stub TV, following a command first through PIN
 * pairing and then, once a pairing is saved in prefs, through starting the TV's service and
 * opening its socket. Notifier events are recorded as the event id, plus the key when there is
 * one. They go into a CopyOnWriteArrayList so they stay consistent if they are added off the test
 * thread. The stub is started before and stopped after each test, so request indexes build up
 * across the single test from zero.
 */
package com.allefen.control.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.control.DeviceControl;
import com.allefen.data.Device;
import com.allefen.stubs.SamsungTv;
import com.allefen.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SamsungIPDevice2014Test {

    private SamsungTv tv;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * For example, "28 STARTED" when a key is given, or just "25" when it is null.
     */
    private final DeviceControl.Notifier.Listener listener =
            (event, control, data, key) -> events.add(event + (key == null ? "" : " " + key));

    @Before
    public void setUp() throws Exception {
        tv = SamsungTv.start("127.0.0.1");
        DeviceControl.notifier.register(listener);
    }

    @After
    public void tearDown() {
        DeviceControl.notifier.unregister(listener);
        tv.stop();
    }

    @Test
    public void pairsThenSendsKeysThroughTheCompanionService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous receiver can store the intent in it.
        Intent[] broadcast = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast[0] = intent;
            }
        }, new IntentFilter("action_ip_device_pairing_request"));
        SamsungIPDevice2014 samsung = new SamsungIPDevice2014(new Device("tv1", "TV", 0, "Samsung", "UN55", "127.0.0.1", 0));

        // no saved pairing: the TV shows its PIN and the remote asks for it
        assertTrue(samsung.sendCommand("Power"));
        // Polls for up to 200 × 50 ms = 10 s, idling the main looper on each pass so a local
        // broadcast posted from another thread gets delivered.
        for (int i = 0; i < 200 && broadcast[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(broadcast[0]);
        assertEquals("127.0.0.1", broadcast[0].getStringExtra("native_remote_tv_ip"));
        assertEquals("Power", broadcast[0].getStringExtra("native_remote_tv_command"));
        // With no saved pairing, the first requests show the PIN page and then start pairing at
        // step 0.
        List<String> requests = tv.awaitRequests(2, 1000);
        assertEquals("POST /ws/apps/CloudPINPage", requests.get(0));
        assertTrue(requests.get(1).startsWith("GET /ws/pairing?step=0&"));
        assertTrue(events.contains("28 STARTED"));

        // the PIN goes to pairing step 1; the code's hidden user id leaves the server hello empty
        samsung.submitPin("Power", "127.0.0.1", tv.getPin(), null);
        // The third request so far is pairing step 1, sent once the PIN is submitted.
        assertTrue(tv.awaitRequests(3, 10000).get(2).startsWith("POST /ws/pairing?step=1&"));
        // the control rejects the TV's answer to that hello, and marks itself unpaired
        Thread.sleep(1000);

        // with a saved pairing a supported key starts the companion service and its socket
        PrefsUtil.putString(context, "SAMSUNG_TV_CODE_tv1", "{\"aesKey\":\"009e604a6e419cd6a010ed980eea3d8a\",\"sessionId\":\"5\"}");
        // The pairing was saved under SAMSUNG_TV_CODE_ plus the device id "tv1", so this command
        // goes to the service instead of to pairing.
        assertTrue(samsung.sendCommand("Volume_Up"));
        // Requests 3 and 4 are new; indexes 0 to 2 are the pairing requests above.
        requests = tv.awaitRequests(5, 10000);
        assertTrue(requests.get(3).startsWith("GET /common/1.0.0/service/startService"));
        assertEquals("GET /socket.io/1", requests.get(4));

        events.clear();
        // An unsupported key returns false and notifies 25.
        assertFalse(samsung.sendCommand("Guide"));
        assertTrue(events.contains("25"));

        // another TV, with no saved pairing of its own, shows its PIN
        assertTrue(new SamsungIPDevice2014(new Device("tv2", "TV", 0, "Samsung", "UN55", "127.0.0.1", 0)).sendCommand("Power"));
        // The saved pairing is keyed by device id, so "tv2" has none and its Power command shows
        // the PIN page again, as the sixth request.
        assertEquals("POST /ws/apps/CloudPINPage", tv.awaitRequests(6, 10000).get(5));
    }
}
