/*
 * Checks that TechSignalWorkerHelper sends the signal rows stored in its Room database to the
 * location SDK service, and that it deletes the rows the service took or refused but keeps them
 * when the service can't be reached. Each test points AndroidXDK at a fresh local StubServer and
 * gives the helper an in-memory SignalDb. Every database call and every send runs through one
 * background thread, and the test waits for each.
 */
package io.vallelin.locs.xdk.work.workers.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.arch.persistence.room.Room;

import com.allefen.stubs.StubServer;

import io.vallelin.locs.xdk.initialize.AndroidXDK;
import io.vallelin.locs.xdk.work.workers.tech.db.SignalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class TechSignalWorkerHelperTest {

    private StubServer stubs;
    private TechSignalWorkerHelper helper;
    // Room's queries run off the main thread
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        stubs = StubServer.start(0);
        AndroidXDK.setServiceUrl(stubs.url("/xdk/"));
        Application app = RuntimeEnvironment.getApplication();
        helper = new TechSignalWorkerHelper(app, Room.inMemoryDatabaseBuilder(app, SignalDb.class).build());
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    /**
     * Runs the task on the single background thread and blocks until it ends, so calls happen one
     * at a time; an exception thrown by the task comes back from get wrapped in an
     * ExecutionException.
     */
    private <T> T inBackground(Callable<T> task) throws Exception {
        return background.submit(task).get();
    }

    private void store(SignalEntity... signals) throws Exception {
        inBackground(() -> {
            helper.getDb().signalDao().insertAll(Arrays.asList(signals));
            return null;
        });
    }

    private int stored() throws Exception {
        return inBackground(() -> helper.getDb().signalDao().getSignals(100).size());
    }

    @Test
    public void sentAndRefusedSignalRowsAreDeleted() throws Exception {
        store(new SignalEntity(0, "wifi", "on", 1000L), new SignalEntity(0, "battery", "80", 2000L));
        // sendSignals returns true once the service has taken the batch; both rows reach the stub
        // in stored order, battery second, and are deleted.
        assertTrue(inBackground(helper::sendSignals));
        assertEquals(2, stubs.locationSdk.signals().size());
        assertEquals("battery", stubs.locationSdk.signals().get(1).get("type").getAsString());
        assertEquals(0, stored());

        // refused as malformed: sending it again would not help
        store(new SignalEntity(0, "", "on", 3000L));
        assertTrue(inBackground(helper::sendSignals));
        // The count is still two, so the row with the empty type was not accepted, yet stored() at
        // 0 shows that it was deleted anyway.
        assertEquals(2, stubs.locationSdk.signals().size());
        assertEquals(0, stored());
    }

    @Test
    public void signalsStayWhenTheServiceCannotBeReached() throws Exception {
        store(new SignalEntity(0, "wifi", "on", 1000L));
        // A request to port 1 on the loopback address fails to connect, so sendSignals returns
        // false and the row is kept for a later try.
        AndroidXDK.setServiceUrl("http://127.0.0.1:1/xdk/");
        assertFalse(inBackground(helper::sendSignals));
        assertEquals(1, stored());
    }
}
