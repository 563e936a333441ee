/*
 * Checks that WorkFrequencyEnforcer allows a tagged run only once its frequency has passed since
 * the last saved run. It also checks that each tag keeps its own run time, although every enforcer
 * writes to the same "work" shared preferences file.
 */
package io.vallelin.common.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkFrequencyEnforcerTest {

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("work", Context.MODE_PRIVATE);

    @Test
    public void runsOnceTheFrequencyHasPassed() {
        WorkFrequencyEnforcer enforcer = new WorkFrequencyEnforcer("sync", prefs, 1, TimeUnit.HOURS);
        // 0 means no run has been saved yet for this tag, and shouldRun treats that as due.
        assertEquals(0, enforcer.lastRun());
        assertTrue(enforcer.shouldRun());

        enforcer.saveTimeOfRun(true, System.currentTimeMillis());
        assertFalse(enforcer.shouldRun());
        // A run saved 61 minutes back is past the one-hour frequency, so shouldRun turns true
        // again; this save replaced the more recent time saved just before it.
        enforcer.saveTimeOfRun(true, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(61));
        assertTrue(enforcer.shouldRun());
    }

    @Test
    public void eachTagKeepsItsOwnRun() {
        new WorkFrequencyEnforcer("a", prefs, 1, TimeUnit.DAYS).saveTimeOfRun(true, System.currentTimeMillis());
        assertFalse(new WorkFrequencyEnforcer("a", prefs, 1, TimeUnit.DAYS).shouldRun());
        // Tag "b" has no saved run in the shared file, so a saved run for "a" does not hold it
        // back.
        assertTrue(new WorkFrequencyEnforcer("b", prefs, 1, TimeUnit.DAYS).shouldRun());
    }
}
