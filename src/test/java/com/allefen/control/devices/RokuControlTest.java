/*
 * Drives a networked box control against the stub server's HTTP endpoint, checking the POST paths
 * it sends for keys and URI commands and the notifier events that each one produces. A listener is
 * registered before each test and removed after it, so events from one test are not left behind
 * for the next. The event list is a CopyOnWriteArrayList, so it stays consistent if events are
 * added from another thread.
 */
package com.allefen.control.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allefen.StubsRule;
import com.allefen.control.DeviceControl;
import com.allefen.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RokuControlTest {

    @Rule
    public StubsRule stubsRule = new StubsRule();

    private StubServer stubs;
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final DeviceControl.Notifier.Listener listener = (event, control, data, key) -> events.add(event);

    @Before
    public void setUp() throws Exception {
        stubs = stubsRule.stubs;
        DeviceControl.notifier.register(listener);
    }

    @After
    public void tearDown() {
        DeviceControl.notifier.unregister(listener);
    }

    @Test
    public void keysGoToTheRokuAndUnknownOnesAreRefused() throws Exception {
        RokuControl roku = new RokuControl(7, "Living room", false, "127.0.0.1", stubs.getPort(), null, null);

        // Navigate_Up is sent as POST /keypress/Up and notifies 30, then 31.
        assertTrue(roku.sendCommand("Navigate_Up"));
        assertEquals(Arrays.asList(30, 31), events);
        // Guide has no mapping, so the call returns false and notifies 30, then 25, without
        // sending a request.
        assertFalse(roku.sendCommand("Guide"));
        assertEquals(Arrays.asList(30, 31, 30, 25), events);
        assertTrue(roku.handleUriCommand(URI.create("roku://apps/launch/12"), null, 0));

        List<String> requests = stubs.roku.awaitRequests(2, 10000);
        assertTrue(requests.contains("POST /keypress/Up"));
        assertTrue(requests.contains("POST /launch/12"));
        // Exactly two requests proves the refused Guide key sent nothing.
        assertEquals(2, requests.size());
        // The fifth event, the 31 at index 4, comes from the launch command succeeding.
        assertEquals(31, (int) events.get(4));
    }

    @Test
    public void aSingleDigitPathIsSentAsALiteralKey() throws Exception {
        RokuControl roku = new RokuControl(7, "Living room", false, "127.0.0.1", stubs.getPort(), null, null);

        // A one-digit id such as 5 is sent as the literal key Lit_5 instead of as a launch
        // request.
        roku.handleUriCommand(URI.create("roku://apps/launch/5"), null, 0);

        assertEquals(Arrays.asList("POST /keypress/Lit_5"), stubs.roku.awaitRequests(1, 10000));
        // "12" is not itself a supported command, even though it works as a launch id.
        assertFalse(roku.isCommandSupported("12"));
    }
}
