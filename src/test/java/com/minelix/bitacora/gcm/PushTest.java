package com.minelix.bitacora.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.sync.SyncJobsTest;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.user.User;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTest.ShadowPlayServices.class, PushTest.ShadowJobWork.class},
        instrumentedPackages = "com.google.android.gms.common")
public class PushTest {

    /** Google Play services as a phone that has them reports it. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reports success for any context.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The job scheduler, keeping the work JobIntentService.enqueueWork hands it (JobIntentService keeps the scheduler
     * of the first application in a static, so a later test's own scheduler may not see the job).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class ShadowJobWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Shared by test threads and whatever thread queues the work, so every access holds its
         * lock; clear() empties it before a test waits.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                // A copy of the work intent gets the job's service as its component, so await can
                // match it by class name.
                work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            }
            // The job still goes on to Robolectric's scheduler, so queueing behaves as without
            // this shadow apart from the record.
            return super.enqueue(job, item);
        }

        /** Waits up to 5 s for work queued for the service since clear(). */
        public static Intent await(Class<?> service) throws InterruptedException {
            // 500 polls of 10 ms give the 5 s; the first matching intent in queue order is
            // returned, or null when none came.
            for (int i = 0; i < 500; i++) {
                synchronized (work) {
                    for (Intent intent : work) {
                        if (intent.getComponent().getClassName().equals(service.getName())) {
                            return intent;
                        }
                    }
                }
                Thread.sleep(10);
            }
            return null;
        }

        public static void clear() {
            synchronized (work) {
                work.clear();
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    // The project id arrays of the GCM_SYNC_REPORT broadcasts, in arrival order; deliver counts
    // them to know a message has been handled.
    static final List<long[]> reports = new ArrayList<>();

    /** Delivers a topic message as FCM hands it over and waits, idling the main looper, until reports has n items. */
    static void deliver(GcmListenerService service, String from, String message, int n) throws Exception {
        // The message bundle holds from and message, as bundle() builds it from a taken push.
        service.onMessageReceived(new RemoteMessage(bundle(new String[]{from, message})));
        // Polls up to 500 times, 10 ms apart, idling the main looper so the broadcast receiver
        // runs; the assertion needs exactly n, so an extra report fails too.
        for (int i = 0; i < 500 && reports.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, reports.size());
    }

    static JSONObject post(String token, JSONObject body) throws Exception {
        // Element 2 of SyncJobsTest.call's result is read as the reply's JSON; element 1 is used
        // below as the session token.
        return (JSONObject) SyncJobsTest.call(token, "POST", "worklogs", body)[2];
    }

    // job 5
    @Test
    public void pushesOfTheUsersTopicsSaveDeleteOrSyncEntries() throws Exception {
        User hugo = TestServer.signUp("Hugo");
        SyncJobsTest.idle();
        long org = Bitacora.configuration.getOrganizationId();
        Robolectric.buildActivity(ProjectLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectLogActivity.class)).setup();
        // The same user on a second device, whose pushes this one must not ignore.
        String tablet = (String) SyncJobsTest.call(null, "POST", "sessions/login",
                new JSONObject().put("email", hugo.getEmail()).put("password", "secret"))[1];
        long first = post(tablet, SyncJobsTest.worklog("First", "Yard", org)).getLong("id");
        // The sync brings First into the local tables before the listener exists; takePushes then
        // drains the pushes made so far and reports is emptied, so only the pushes below count.
        TestServer.sync();
        TestServer.server.takePushes();
        reports.clear();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getLongArrayExtra("project_ids"));
            }
        }, new IntentFilter(GcmListenerService.GCM_SYNC_REPORT));
        GcmListenerService service = Robolectric.buildService(GcmListenerService.class).create().get();
        ProjectEntryTable entries = new ProjectEntryTable();

        long second = post(tablet, SyncJobsTest.worklog("Second", "Yard", org)).getLong("id");
        String[] saved = TestServer.server.takePushes().get(0);
        assertEquals("/topics/" + org, saved[0]);
        deliver(service, saved[0], saved[1], 1);
        long project = entries.getProjectEntry(first, "remote_id").getProjectId();
        assertEquals("Second", ((Worklog) entries.getProjectEntry(second, "remote_id")).getTitle());
        assertArrayEquals(new long[]{project}, reports.get(0));

        // Deleting First queues a push whose message is first delivered under a topic the user is
        // not in.
        post(tablet, new JSONObject().put("id", first).put("delete", true));
        String[] deleted = TestServer.server.takePushes().get(0);
        // Messages are handled in order: when the next one has reported, the unknown topic's was ignored.
        deliver(service, "/topics/999999", deleted[1], 1);
        // saved's message is then delivered on the organization's topic; its report, the second,
        // shows the earlier message was passed over, since First is still stored.
        deliver(service, deleted[0], saved[1], 2);
        assertEquals(1, entries.getProjectEntryCursor(first, "remote_id").getCount());
        // The delete message on the right topic removes the local First.
        deliver(service, deleted[0], deleted[1], 3);
        assertEquals(0, entries.getProjectEntryCursor(first, "remote_id").getCount());

        // The recorded work is cleared so the await below sees only work queued by the go_pro
        // push.
        ShadowJobWork.clear();
        TestServer.server.setBillingPaid(true);
        try {
            SyncJobsTest.call(tablet, "POST", "organizations/" + org + "/go_pro",
                    new JSONObject().put("subscription_plan_confirmed", true));
        } finally {
            TestServer.server.setBillingPaid(false);
        }
        String[] sync = TestServer.server.takePushes().get(0);
        assertTrue(sync[1].contains("perform_sync"));
        // A push carrying perform_sync makes the listener queue work for SyncService.
        service.onMessageReceived(new RemoteMessage(bundle(sync)));
        assertNotNull(ShadowJobWork.await(SyncService.class));
    }

    static Bundle bundle(String[] push) {
        // Element 0 of a taken push is the sender topic, element 1 the message.
        Bundle bundle = new Bundle();
        bundle.putString("from", push[0]);
        bundle.putString("message", push[1]);
        return bundle;
    }

    // job 6
    @Test
    public void aNewTokenResubscribesEveryOrganizationTopic() throws Exception {
        User ines = TestServer.signUp("Ines");
        SyncJobsTest.idle();
        Context app = RuntimeEnvironment.getApplication();
        // The stored topics start as 1 and 2; afterwards the set must hold only the user's
        // organization id, so entries that aren't the user's are dropped.
        app.getSharedPreferences("gcm", 0).edit()
                .putStringSet(RegistrationIntentService.TOPICS, new HashSet<>(Arrays.asList("1", "2"))).apply();

        ShadowJobWork.clear();
        // onNewToken queues RegistrationIntentService work rather than doing it inline.
        Robolectric.buildService(GcmListenerService.class).create().get().onNewToken("new-token");
        // JobIntentService hands the queued intent to onHandleWork on its worker thread.
        Intent work = ShadowJobWork.await(RegistrationIntentService.class);
        // The queued intent is run through onHandleWork by reflection, on the test thread, so its
        // result is there when invoke returns.
        RegistrationIntentService service = Robolectric.setupService(RegistrationIntentService.class);
        Method handle = RegistrationIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);

        // The set ends as exactly the user's first organization's remote id, as a string.
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(
                new OrgsTable().getUserOrganizations(ines.getId(), false).get(0).getRemoteId()))),
                app.getSharedPreferences("gcm", 0).getStringSet(RegistrationIntentService.TOPICS, null));
    }
}
