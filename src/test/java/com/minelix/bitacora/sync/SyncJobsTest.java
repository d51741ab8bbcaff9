/*
 * Exercises the numbered sync jobs against the shared test server: a full sync that fills the
 * local tables, upload of saved and deleted entries, paged download of another member's entries,
 * deferral while offline, and clearing a rejected token. Tests act as the app through
 * ProjectEntrySaver and TestServer.sync. They act as the web or another device through call, which
 * speaks HTTP straight to the server, and then read results back from both the local tables and
 * the server. trackCursors replaces the database's cursor factory so that leftOpen can report the
 * app classes that left cursors open. UploadTest reuses call, saveWorklog and idle.
 */
package com.minelix.bitacora.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.gcm.GcmTaskService;
import com.minelix.bitacora.gcm.PushTest;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.ProjectLogActivity;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntrySaver;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.worklog.Worklog;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The push shadows stand in for Play Services and job work in every test here, which lets queued
 * work be awaited by service class. The gms package is instrumented so those shadows take hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTest.ShadowPlayServices.class, PushTest.ShadowJobWork.class},
        instrumentedPackages = "com.google.android.gms.common")
public class SyncJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** A request from another device or the web: {status, token from the Authorization header, body}. */
    public static Object[] call(String token, String method, String path, JSONObject body) throws Exception {
        // Each call opens a fresh connection. A non-null token is sent in the form the server
        // reads, "Token token=" followed by the value.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.server.getServerUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token token=" + token);
        }
        // A body turns on output and is sent as UTF-8 JSON. GET calls pass null and send no body.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request. Statuses of 400 and above are read from the error
        // stream, because getInputStream throws for them.
        int status = connection.getResponseCode();
        String header = connection.getHeaderField("Authorization");
        // The \A delimiter makes next() return the whole body at once. An empty body makes next()
        // throw, and a body that is not a JSON object fails in the JSONObject constructor.
        try (Scanner in = new Scanner(status < 400 ? connection.getInputStream() : connection.getErrorStream(),
                "UTF-8").useDelimiter("\\A")) {
            // The "Token token=" prefix is cut off, so the returned token can be passed straight
            // back to a later call. The download test does this to act as a second user.
            return new Object[]{status, header == null ? null : header.substring("Token token=".length()),
                    new JSONObject(in.next())};
        }
    }

    public static JSONObject worklog(String title, String project, long orgId) throws Exception {
        // worklog_type 0 and the app's current day put the entry on the day the app is showing, in
        // the given organization.
        return new JSONObject().put("worklog_type", 0).put("title", title).put("project_name", project)
                .put("organization_id", orgId).put("day", Bitacora.configuration.getDay());
    }

    /** A worklog saved the way the edit screen saves it. */
    static Worklog saveWorklog(String title, String project, Attachment... attachments) {
        Worklog log = new Worklog();
        // Attachments are set before saving so they are stored with the entry. After save the
        // object holds its local id, which the tests use to reread the row.
        log.setAttachments(attachments);
        log.setTitle(title);
        log.setProjectName(project);
        log.setDay(Bitacora.configuration.getDay());
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), log, null).save();
        return log;
    }

    public static void idle() {
        // Runs all work posted to the main looper so far. Tests call it right after signUp so that
        // work is finished before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each cursor the app's database opens from now on, with the app class that opened it. */
    private static Map<Cursor, String> trackCursors() throws Exception {
        // Collections.synchronizedMap requires holding its lock while iterating, which leftOpen
        // does. Cursors opened on other threads can then be recorded at the same time.
        Map<Cursor, String> opened = Collections.synchronizedMap(new HashMap<>());
        // Setting the private factory field on the already-open database routes every later query
        // through this lambda. The lambda returns a plain SQLiteCursor, so queries behave as
        // before.
        Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
        factory.setAccessible(true);
        factory.set(Bitacora.dbHelper.getDatabase(), (SQLiteDatabase.CursorFactory) (db, driver, table, query) -> {
            Cursor cursor = new SQLiteCursor(driver, table, query);
            // The stack is walked from the innermost frame outward, so the first app class other
            // than this test is the one nearest the query. For example, that is a table class
            // rather than the sync job that called it.
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith("com.minelix.bitacora.")
                        && !frame.getClassName().startsWith(SyncJobsTest.class.getName())) {
                    opened.put(cursor, frame.getClassName());
                    break;
                }
            }
            return cursor;
        });
        return opened;
    }

    /** The classes among the given ones that left a tracked cursor open. */
    private static Set<String> leftOpen(Map<Cursor, String> opened, String... classes) {
        // A TreeSet is sorted and drops duplicates, so a class that leaked several cursors appears
        // once and the result compares equal to an expected set.
        Set<String> open = new TreeSet<>();
        synchronized (opened) {
            for (Map.Entry<Cursor, String> cursor : opened.entrySet()) {
                // Only cursors still open at the time of this call count, and only those from the
                // named classes.
                if (!cursor.getKey().isClosed() && Arrays.asList(classes).contains(cursor.getValue())) {
                    open.add(cursor.getValue());
                }
            }
        }
        return open;
    }

    // job 1
    @Test
    public void fullSyncFillsTablesFixesTheOrganizationAndRefreshesTheDayLog() throws Exception {
        User ana = TestServer.signUp("Ana");
        idle();
        // Keeps the personal organization's id before a wrong one is stored, so the check after
        // sync can show the sync restored it.
        long personal = Bitacora.configuration.getOrganizationId();
        // Posts an entry with the app's own token, as the web would, so only the sync can bring it
        // into the local tables.
        call(Bitacora.session.getToken(), "POST", "worklogs", worklog("From the web", "Bridge", personal));
        // personal + 1000 is an organization id the user does not belong to. The first assertion
        // after sync shows the sync replaced it with the personal id.
        Bitacora.configuration.setOrganizationId(personal + 1000);

        ActivityController<ProjectLogActivity> controller = Robolectric.buildActivity(ProjectLogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProjectLogActivity.class)).setup();
        RecyclerView list = controller.get().findViewById(R.id.project_log_recyclerview);
        // Counts the day log's items before sync. The greater-than check later shows the
        // already-open screen picked up the synced entry.
        int before = list.getAdapter().getItemCount();
        TestServer.sync();

        assertEquals(personal, Bitacora.configuration.getOrganizationId());
        assertEquals(personal, new OrgsTable().getUserOrganizations(ana.getId(), false).get(0).getRemoteId());
        assertEquals("Bridge", new ProjectTable().getProjectsForOrganization(personal).get(0).getName());
        assertEquals(ana.getEmail(), new UserTable().getUser(ana.getId()).getEmail());
        assertTrue(list.getAdapter().getItemCount() > before);
        // Takes the activity through pause, stop and destroy, ending its life cycle before the
        // next test.
        controller.pause().stop().destroy();
    }

    // job 2
    @Test
    public void uploadPostsSavedAndDeletedEntries() throws Exception {
        TestServer.signUp("Bruno");
        idle();
        // Tracking starts after sign-up, so only cursors opened while saving, syncing and deleting
        // are checked at the end.
        Map<Cursor, String> cursors = trackCursors();
        Worklog log = saveWorklog("Pour concrete", "Tower");
        TestServer.sync();

        // Rereads the entry by its local _id to see the remote id and the update flag as the sync
        // left them in the table.
        ProjectEntry uploaded = new ProjectEntryTable().getProjectEntry(log.getId(), "_id");
        assertTrue(uploaded.getRemoteId() > 0);
        assertFalse(uploaded.getRequestUpdateToServer());
        // The project got a remote id too, and the server queries below are addressed by that id.
        long remoteProject = new ProjectTable().findProjectWithId(uploaded.getProjectId()).getRemoteId();
        assertTrue(remoteProject > 0);
        JSONArray onServer = ((JSONObject) call(Bitacora.session.getToken(), "GET",
                "projects/" + remoteProject + "/sync_entries", null)[2]).getJSONArray("entries");
        assertEquals("Pour concrete", onServer.getJSONObject(0).getJSONObject("extension").getString("title"));

        // updateFromDB loads the synced row, including its remote id, before the entry is marked
        // for deletion and saved. The server then lists that id under archived_entries instead of
        // entries.
        uploaded.updateFromDB();
        uploaded.setRequestDelete(true);
        new ProjectEntrySaver(Bitacora.configuration.getOrganizationId(), uploaded, null).save();
        TestServer.sync();
        assertFalse(new ProjectEntryTable().getProjectEntry(log.getId(), "_id").getRequestUpdateToServer());
        Object[] reply = call(Bitacora.session.getToken(), "GET", "projects/" + remoteProject + "/sync_entries", null);
        assertEquals(0, ((JSONObject) reply[2]).getJSONArray("entries").length());
        assertEquals(uploaded.getRemoteId(), ((JSONObject) reply[2]).getJSONArray("archived_entries").getLong(0));
        // Checked last, so cursors from both syncs count. Every cursor the project and attachment
        // tables opened must be closed by now.
        assertEquals(Collections.emptySet(), leftOpen(cursors, ProjectTable.class.getName(), AttachmentTable.class.getName()));
    }

    // job 4
    @Test
    public void downloadPagesInEntriesOfAnotherUserAndUnlinksArchivedOnes() throws Exception {
        TestServer.signUp("Carla");
        idle();
        long org = Bitacora.configuration.getOrganizationId();
        // The second user is created without a token. The random part makes its email unique on
        // the server that all tests share.
        Object[] dario = call(null, "POST", "users/create", new JSONObject().put("name", "Dario")
                .put("email", "dario." + UUID.randomUUID() + "@example.com").put("password", "secret"));
        String email = ((JSONObject) dario[2]).getJSONObject("user").getString("email");
        // Inviting a member needs paid billing on the server. The finally block sets billing back
        // to unpaid so later tests start unpaid.
        TestServer.server.setBillingPaid(true);
        try {
            assertEquals(200, call(Bitacora.session.getToken(), "POST", "organizations/" + org + "/invite_member",
                    new JSONObject().put("email", email).put("subscription_plan_confirmed", true))[0]);
        } finally {
            TestServer.server.setBillingPaid(false);
        }
        // Twenty-five entries are posted by the second user with that user's token, in the first
        // user's organization. ids keeps their server ids in posting order.
        long[] ids = new long[25];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((JSONObject) call((String) dario[1], "POST", "worklogs", worklog("Log " + i, "Mine", org))[2])
                    .getLong("id");
        }
        TestServer.sync();

        ProjectEntryTable entries = new ProjectEntryTable();
        // Entries are looked up by remote_id, because only the server ids are known here.
        ProjectEntry last = entries.getProjectEntry(ids[24], "remote_id");
        long project = last.getProjectId();
        assertEquals("Mine", new ProjectTable().findProjectWithId(project).getName());
        // The entry is linked to exactly one local project, named as in the posted worklog.
        assertEquals(Arrays.asList(project), new ProjectEntryProjectTable().getRelations(last.getId()));
        // A last_sync_time stored under "sync_" plus the project's remote id shows the download
        // recorded a time for this project.
        assertNotEquals(null, RuntimeEnvironment.getApplication().getSharedPreferences("sync_"
                + new ProjectTable().findProjectWithId(project).getRemoteId(), 0).getString("last_sync_time", null));

        // The second user deletes the last entry on the server. After the next sync only that
        // entry has lost its project link, while the first entry keeps its own.
        call((String) dario[1], "POST", "worklogs", new JSONObject().put("id", ids[24]).put("delete", true));
        TestServer.sync();
        assertTrue(new ProjectEntryProjectTable().getRelations(last.getId()).isEmpty());
        assertEquals(Arrays.asList(project),
                new ProjectEntryProjectTable().getRelations(entries.getProjectEntry(ids[0], "remote_id").getId()));
    }

    // job 7
    @Test
    public void withoutNetworkTheTaskRunsTheSyncWhenTheNetworkIsBack() throws Exception {
        TestServer.signUp("Elena");
        idle();
        Worklog log = saveWorklog("Offline work", "Shed");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // While the active network is reported as disconnected, sync must leave the entry flagged
        // for upload and must start no service.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        TestServer.sync();
        assertTrue(new ProjectEntryTable().getProjectEntry(log.getId(), "_id").getRequestUpdateToServer());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reporting a connected network and broadcasting the connectivity change starts
        // GcmTaskService. The test captures that intent to run the service itself.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        Intent task = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GcmTaskService.class.getName(), task.getComponent().getClassName());
        // Cleared first, so await only sees the work this task queues.
        PushTest.ShadowJobWork.clear();
        Robolectric.buildService(GcmTaskService.class, task).create().startCommand(0, 1);
        // JobIntentService hands the work queued by onRunTask to SyncService, as TestServer.sync does.
        assertNotNull(PushTest.ShadowJobWork.await(SyncService.class));
        TestServer.sync();
        // With the network back, the entry's upload flag is cleared.
        assertFalse(new ProjectEntryTable().getProjectEntry(log.getId(), "_id").getRequestUpdateToServer());
    }

    // job 8
    @Test
    public void invalidTokenIsClearedBeforeTheListenerRuns() throws Exception {
        TestServer.signUp("Fabio");
        // The server rejects this unknown token with RequestSender.INVALID_TOKEN_STATUS_CODE.
        Bitacora.session.setToken("expired");
        boolean[] goodInListener = {true};
        int[] status = {0};
        // The request runs on its own thread, and join waits for it, so the listener has run
        // before the arrays are read. The one-element arrays let the lambda write its results
        // back.
        Thread thread = new Thread(() -> new RequestSender(false).get("access", null, (json, code) -> {
            status[0] = code;
            goodInListener[0] = SyncUtils.isSessionGood();
        }));
        thread.start();
        thread.join();
        assertEquals(RequestSender.INVALID_TOKEN_STATUS_CODE, status[0]);
        assertFalse(goodInListener[0]);
        // The session counts as not good inside the listener, yet it is still open afterwards.
        // Clearing the token does not log the user out.
        assertTrue(Bitacora.session.isOpen());
    }
}
