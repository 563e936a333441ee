/*
 * Checks XLog end to end against a local StubServer: a logged exception is stored in Room, sent to
 * the log service as a report and then removed, while an exception whose report is refused stays
 * stored and goes out with the next report. Each test calls XLog.init with a service URL and gets
 * an XLogComponent, whose DAOs show what is stored. Because sending happens in the background, the
 * tests wait on the stub for what it received and poll the DAO for the stored rows.
 */
package io.vallelin.xlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allefen.stubs.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.vallelin.xlog.data.LogBody;
import io.vallelin.xlog.di.component.XLogComponent;
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class XLogTest {

    private StubServer stubs;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubs = StubServer.start(0);
    }

    @After
    public void tearDown() {
        stubs.stop();
    }

    /**
     * The stored exceptions, read off the main thread as Room asks.
     */
    private int storedExceptions(ExceptionLogDao dao) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> dao.getExceptionLogs(100).size()).get();
    }

    /**
     * Polls every 50 ms until the stored count equals count or about 10 seconds have passed, then
     * returns the count as it stands, so a failing assert shows the real number and not just a
     * timeout.
     */
    private int awaitStoredExceptions(ExceptionLogDao dao, int count) throws Exception {
        for (int waited = 0; storedExceptions(dao) != count && waited < 10000; waited += 50) {
            Thread.sleep(50);
        }
        return storedExceptions(dao);
    }

    @Test
    public void exceptionIsStoredSentEncodedAndRemoved() throws Exception {
        XLogComponent component = XLog.init(app, stubs.url("/xlog/"));
        XLog.w(new IllegalStateException("queue full"));

        // Waits up to 10000 ms for one request on the stub's exceptions endpoint.
        List<JsonElement> received = stubs.logService.await("exceptions", 1, 10000);
        assertEquals(1, received.size());
        JsonObject report = received.get(0).getAsJsonObject();
        // The report carries the app's package name as device.appId, next to the exceptions array.
        assertEquals(app.getPackageName(), report.getAsJsonObject("device").get("appId").getAsString());
        JsonObject exception = report.getAsJsonArray("exceptions").get(0).getAsJsonObject();
        assertEquals(XLog.LEVEL_WARN, exception.get("level").getAsString());
        // info begins with the exception's toString, which is the class name followed by the
        // message.
        assertTrue(exception.get("info").getAsString().startsWith("java.lang.IllegalStateException: queue full"));
        // The stored row is deleted after the send succeeds, which can happen after the stub has
        // received it; that is why the test waits here.
        assertEquals(0, awaitStoredExceptions(component.exceptionLogDao(), 0));
    }

    @Test
    public void refusedExceptionsStayAndGoWithTheNextReport() throws Exception {
        // Nothing serves /nothing-here/, so the report is refused and the exception stays stored.
        XLogComponent refused = XLog.init(app, stubs.url("/nothing-here/"));
        XLog.w(new IllegalStateException("first"));
        assertEquals(1, awaitStoredExceptions(refused.exceptionLogDao(), 1));

        // Initializing again with the served path; the report for the next warning also carries
        // the first exception, which was kept.
        XLogComponent component = XLog.init(app, stubs.url("/xlog/"));
        XLog.w(new IllegalStateException("second"));

        List<JsonElement> received = stubs.logService.await("exceptions", 1, 10000);
        // Two entries: the kept first exception goes out with the second one in a single report.
        assertEquals(2, received.get(0).getAsJsonObject().getAsJsonArray("exceptions").size());
        assertEquals(0, awaitStoredExceptions(component.exceptionLogDao(), 0));
    }

    @Test
    public void singleLogAndBatchReachTheLogService() throws Exception {
        XLogComponent component = XLog.init(app, stubs.url("/xlog/"));
        // sendLog goes straight to the log endpoint, and blockingAwait waits for the Completable
        // to finish before the test continues.
        component.logRemoteSource().sendLog(new LogBody("info", "started", 42L)).blockingAwait();
        // XLog.d arrives at the logs batch endpoint with the debug level, not at the exceptions
        // endpoint.
        XLog.d(new IllegalArgumentException("no work info"));

        JsonObject log = stubs.logService.await("log", 1, 10000).get(0).getAsJsonObject();
        assertEquals("started", log.get("message").getAsString());
        assertEquals(42L, log.get("time").getAsLong());
        JsonObject batch = stubs.logService.await("logs", 1, 10000).get(0).getAsJsonObject();
        JsonObject batched = batch.getAsJsonArray("logs").get(0).getAsJsonObject();
        assertEquals(XLog.LEVEL_DEBUG, batched.get("level").getAsString());
        assertTrue(batched.get("message").getAsString().contains("no work info"));
    }
}
