/*
 * Robolectric test of the project log's add button as an audio recorder: a hold that is long
 * enough saves an "Audio recording" worklog with an .amr attachment and schedules a sync, while a
 * short hold saves nothing. It saves one worklog on DAY, grants the recording and location
 * permissions, starts ProjectLogActivity, and clears pending jobs. It then checks both the list on
 * screen and the JobScheduler queue after each hold. The saved attachment is finally read back
 * through DayLogProvider.
 */
package com.minelix.bitacora.project;

import static com.minelix.bitacora.project.DayLogHost.DAY;
import static com.minelix.bitacora.project.DayLogHost.idle;
import static com.minelix.bitacora.project.DayLogHost.rows;
import static com.minelix.bitacora.project.DayLogHost.save;
import static com.minelix.bitacora.project.DayLogHost.signUp;
import static com.minelix.bitacora.project.DayLogHost.start;
import static com.minelix.bitacora.project.DayLogHost.touch;
import static com.minelix.bitacora.project.DayLogHost.worklog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.view.MotionEvent;
import android.view.View;

import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.daylog.DayLog;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.sync.SyncService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.minelix.bitacora.project", "com.minelix.bitacora.util"})
public class RecorderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    // A 700 ms hold must leave the list and the job queue unchanged, while a 1500 ms hold must add
    // a row and queue SyncService.
    @Test
    public void holdingTheAddButtonOverASecondSavesAnAudioWorklogAndSyncsAndAShortHoldSavesNothing() throws Exception {
        signUp("Juan");
        save(worklog("Walls"), DAY, "House");
        // Granted up front, so recording and location can run without a permission prompt in the
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ProjectLogActivity activity = start(DAY);
        JobScheduler jobScheduler = activity.getSystemService(JobScheduler.class);
        // Clears any job the activity's start queued, so the job counts below reflect only the
        // recording.
        jobScheduler.cancelAll();
        View add = activity.findViewById(R.id.project_log_add_entry_button);

        touch(activity, add, MotionEvent.ACTION_DOWN, 0, 0);
        idle(700);
        touch(activity, add, MotionEvent.ACTION_UP, 0, 0);
        idle(500);
        assertEquals(Collections.singletonList("Walls"), rows(activity, R.id.project_log_recyclerview));
        assertEquals(0, jobScheduler.getAllPendingJobs().size());

        // This 1500 ms hold is long enough to record, so a second row appears and a SyncService
        // job is pending.
        touch(activity, add, MotionEvent.ACTION_DOWN, 0, 0);
        idle(1500);
        touch(activity, add, MotionEvent.ACTION_UP, 0, 0);
        idle(500);
        assertEquals(new HashSet<>(Arrays.asList("Walls", "Audio recording")),
                new HashSet<>(rows(activity, R.id.project_log_recyclerview)));
        assertEquals(SyncService.class.getName(),
                jobScheduler.getAllPendingJobs().get(0).getService().getClassName());
        // The day log is read back from DayLogProvider for the organization in the current
        // configuration, to reach the saved entries and not just their rows.
        DayLog dayLog = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(), DAY, false, false);
        // Of the two entries, the one with the larger id is taken as the recording, since Walls
        // was saved before it.
        ProjectEntry recording = dayLog.getEntry(0).getId() > dayLog.getEntry(1).getId() ? dayLog.getEntry(0) : dayLog.getEntry(1);
        recording.loadAttachments();
        assertEquals(1, recording.getAttachments().length);
        // The attachment's local file path must end in .amr, the audio file the hold produced.
        assertTrue(recording.getAttachments()[0].getLocalUri().getPath().endsWith(".amr"));
    }
}
