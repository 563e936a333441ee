/*
 * Checks the guard that, once more JobScheduler jobs are pending than a limit, cancels the
 * location SDK's unique work, every pending job and the work-scheduling preferences, and does this
 * only once. setUp enables and initializes AndroidXDK so its work is enqueued, records that work's
 * id and stores one work-scheduling value, so each test can see what a cancel removes. The last
 * test drives the same guard through initializeIfEnabled, which must enqueue the SDK work again
 * after the cancel and leave it alone afterwards.
 */
package io.vallelin.locs.xdk.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.vallelin.common.storage.SharedPrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JobCancellationHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobScheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private UUID sdkWork;

    @Before
    public void setUp() throws Exception {
        // the location SDK's tagged work, as it runs once initialized
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidXDK.enable(app);
        AndroidXDK.initializeIfEnabled(app);
        // The first WorkInfo of the unique work named XDK_WORK_TAG is the SDK's work; its id lets
        // the tests tell it apart from work enqueued later.
        sdkWork = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AndroidXDKKt.XDK_WORK_TAG).get().get(0).getId();
        // One stored long makes the work-scheduling preferences non-empty, so a cancel that clears
        // them shows up as an empty map.
        SharedPrefsHelper.provideWorkSchedulingSharedPrefs(app).edit().putLong("init_signals", 1L).commit();
    }

    /**
     * Schedules jobs with ids 1 to count, each delayed by an hour so that it stays pending;
     * JobScheduler replaces a job that has the same id, so calling this twice with 100 still
     * leaves 100 jobs.
     */
    private void schedulePendingJobs(int count) {
        for (int i = 1; i <= count; i++) {
            jobScheduler.schedule(new JobInfo.Builder(i, new ComponentName(app, "JobService"))
                    .setMinimumLatency(3600000).build());
        }
    }

    private WorkInfo.State sdkWorkState() throws Exception {
        return WorkManager.getInstance(app).getWorkInfoById(sdkWork).get().getState();
    }

    @Test
    public void overNinetyNinePendingJobsCancelsWorkAndJobsOnce() throws Exception {
        schedulePendingJobs(100);
        JobCancellationHelper helper = new JobCancellationHelper(app, SharedPrefsHelper.provideCustomSharedPrefs(app));

        // 100 pending jobs exceed the limit of 99, so the call cancels and returns true; the
        // asserts after it show that the work, the jobs and the work-scheduling preferences are
        // all cleared and that the cancel is recorded.
        assertTrue(helper.cancelAllWorkAndJobsIfNeeded(99));
        assertEquals(WorkInfo.State.CANCELLED, sdkWorkState());
        assertEquals(0, jobScheduler.getAllPendingJobs().size());
        assertTrue(SharedPrefsHelper.provideWorkSchedulingSharedPrefs(app).getAll().isEmpty());
        assertTrue(helper.didAlreadyCancel());

        // With didAlreadyCancel set, a second call cancels nothing and returns false, even with
        // 100 jobs pending again.
        schedulePendingJobs(100);
        assertFalse(helper.cancelAllWorkAndJobsIfNeeded(99));
        assertEquals(100, jobScheduler.getAllPendingJobs().size());
    }

    @Test
    public void ninetyNinePendingJobsCancelNothing() throws Exception {
        // 99 pending jobs equal the limit without exceeding it, so nothing is cancelled and no
        // cancel is recorded.
        schedulePendingJobs(99);
        JobCancellationHelper helper = new JobCancellationHelper(app, SharedPrefsHelper.provideCustomSharedPrefs(app));

        assertFalse(helper.cancelAllWorkAndJobsIfNeeded(99));
        assertNotEquals(WorkInfo.State.CANCELLED, sdkWorkState());
        assertEquals(99, jobScheduler.getAllPendingJobs().size());
        assertFalse(SharedPrefsHelper.provideWorkSchedulingSharedPrefs(app).getAll().isEmpty());
        assertFalse(helper.didAlreadyCancel());
    }

    @Test
    public void initializingOverNinetyNinePendingJobsSchedulesTheSdkWorkAgainOnce() throws Exception {
        schedulePendingJobs(100);
        // With 100 jobs pending, initializing cancels the first SDK work, still returns true and
        // enqueues a new unique work with another id.
        assertTrue(AndroidXDK.initializeIfEnabled(app));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AndroidXDKKt.XDK_WORK_TAG).get();
        assertNotEquals(sdkWork, work.get(0).getId());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        // After the one cancel, a second pass with 100 jobs pending leaves the re-enqueued work in
        // place, so its id stays the same.
        schedulePendingJobs(100);
        assertTrue(AndroidXDK.initializeIfEnabled(app));
        assertEquals(work.get(0).getId(), WorkManager.getInstance(app).getWorkInfosForUniqueWork(AndroidXDKKt.XDK_WORK_TAG).get().get(0).getId());
    }
}
