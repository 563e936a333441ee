/*
 * Checks that each AndroidXDKStatusHelper notice reaches a callback registered through AndroidXDK
 * as one AndroidXDKResult, in call order. Each result carries its status code, a message built
 * from the data point count and, for a failure, the very exception passed in.
 */
package io.vallelin.locs.xdk.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidXDKStatusHelperTest {

    @Test
    public void eachStatusReachesTheStatusCallbacks() {
        List<AndroidXDKResult> results = new ArrayList<>();
        // results::add collects every result, so the size and index checks show that each helper
        // call gave exactly one result and kept its order.
        AndroidXDK.registerStatusCallback(results::add);
        IOException failure = new IOException("offline");

        AndroidXDKStatusHelper.INSTANCE.notifyLocationPermissionMissing();
        AndroidXDKStatusHelper.INSTANCE.failedToSentDataPoints(3, failure);
        AndroidXDKStatusHelper.INSTANCE.successfullySentDataPoints(5);

        assertEquals(3, results.size());
        assertEquals(AndroidXDKStatus.LOCATION_PERMISSION_MISSING, results.get(0).getAndroidXDKStatusCode());
        assertEquals(AndroidXDKStatus.DATA_SENT_FAILURE, results.get(1).getAndroidXDKStatusCode());
        assertEquals("Failed to send 3 data points. Will try again later.", results.get(1).getInfo());
        // assertSame, not assertEquals: the result must hold the passed exception object itself.
        assertSame(failure, results.get(1).getThrowable());
        assertEquals(AndroidXDKStatus.DATA_SENT_SUCCESSFUL, results.get(2).getAndroidXDKStatusCode());
        assertEquals("Successfully sent 5 data points.", results.get(2).getInfo());
    }
}
