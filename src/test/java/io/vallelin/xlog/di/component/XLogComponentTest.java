/*
 * Checks that the XLogComponent returned by XLog.init gives the same database and repository
 * instance on every call, with DAOs that are the database's own. It also checks that the
 * component's exceptions encoder turns a map into Base64 of its JSON.
 */
package io.vallelin.xlog.di.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Base64;

import io.vallelin.xlog.XLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class XLogComponentTest {

    @Test
    public void handsOutOneDatabaseItsDaosTheEncoderAndTheRepository() {
        // The service URL points to port 1, where nothing answers; this test sends nothing.
        XLogComponent component = XLog.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/xlog/");

        assertSame(component.database(), component.database());
        assertSame(component.database().exceptionLogDao(), component.exceptionLogDao());
        assertSame(component.database().logDao(), component.logDao());
        assertSame(component.logRepository(), component.logRepository());
        String encoded = component.exceptionsEncoder().encode(Collections.singletonMap("a", 1));
        // Decoding the Base64 text as UTF-8 gives {"a":1}, so the encoder writes compact JSON with
        // no spaces.
        assertEquals("{\"a\":1}", new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
    }
}
