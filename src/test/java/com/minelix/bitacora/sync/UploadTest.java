/*
 * Checks the attachment upload job against the shared server and its S3 endpoint. In a free
 * organization an entry uploads while its file does not. After the organization goes Pro, files
 * reach S3 and entries carry upload_done 1, including the entry saved while the organization was
 * free. A stored transfer id that the transfer utility has no record of still ends in a fresh
 * upload. attachment writes a file where the edit screen leaves it, s3Object reads a key back from
 * the bucket, and serverAttachment reads an entry's first attachment through SyncJobsTest.call.
 */
package com.minelix.bitacora.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.gcm.PushTest;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.util.StorageHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PushTest.ShadowPlayServices.class, PushTest.ShadowJobWork.class},
        instrumentedPackages = "com.google.android.gms.common")
public class UploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    /** A file picked for an entry, already in the app folder as the edit screen leaves it. */
    static Attachment attachment(String name, byte[] data) throws Exception {
        // The file is written into the app folder and referenced by a file Uri. Marking it as
        // downloaded makes it a complete local copy.
        File file = new File(StorageHelper.getAppFolder(RuntimeEnvironment.getApplication()), name);
        Files.write(file.toPath(), data);
        Attachment attachment = new Attachment();
        attachment.setLocalUri(Uri.fromFile(file));
        attachment.setName(name);
        attachment.setDownloadDone(true);
        return attachment;
    }

    /** The object's bytes in the stand-in's bucket, or null for a 404. */
    static byte[] s3Object(String key) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.server.getS3Endpoint()
                + "/bitacora-attachments/" + key).openConnection();
        // A 404 means no object is stored under the key and is returned as null. Any other error
        // status makes getInputStream throw.
        if (connection.getResponseCode() == 404) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    static JSONObject serverAttachment(ProjectEntry entry) throws Exception {
        long project = new ProjectTable().findProjectWithId(entry.getProjectId()).getRemoteId();
        JSONObject reply = (JSONObject) SyncJobsTest.call(Bitacora.session.getToken(), "GET",
                "projects/" + project + "/sync_entries", null)[2];
        // Finds the entry by remote id among the project's entries and returns only its first
        // attachment, since each entry here has one. If the entry is absent, the test fails with
        // its id.
        for (int i = 0; i < reply.getJSONArray("entries").length(); i++) {
            JSONObject json = reply.getJSONArray("entries").getJSONObject(i);
            if (json.getLong("id") == entry.getRemoteId()) {
                return json.getJSONArray("attachments").getJSONObject(0);
            }
        }
        throw new AssertionError("entry " + entry.getRemoteId() + " not on the server");
    }

    // job 3
    @Test
    public void attachmentsGoToS3BeforeTheEntryOnlyForProOrganizations() throws Exception {
        TestServer.signUp("Gina");
        SyncJobsTest.idle();
        Attachment plan = attachment("plan.pdf", "floor plan".getBytes());
        ProjectEntry free = SyncJobsTest.saveWorklog("Survey", "Depot", plan);
        TestServer.sync();

        free = new ProjectEntryTable().getProjectEntry(free.getId(), "_id");
        assertTrue(free.getRemoteId() > 0);
        assertFalse(free.getRequestUpdateToServer());
        // In the free organization the entry is uploaded but its file is not: upload_done is 0 and
        // nothing is stored under its s3_key.
        assertEquals(0, serverAttachment(free).getInt("upload_done"));
        assertEquals(null, s3Object(serverAttachment(free).getString("s3_key")));

        long org = Bitacora.configuration.getOrganizationId();
        // Going Pro needs paid billing on the server. The finally block sets it back to unpaid for
        // the tests that follow.
        TestServer.server.setBillingPaid(true);
        try {
            assertEquals(200, SyncJobsTest.call(Bitacora.session.getToken(), "POST", "organizations/" + org
                    + "/go_pro", new JSONObject().put("subscription_plan_confirmed", true))[0]);
        } finally {
            TestServer.server.setBillingPaid(false);
        }
        // The photo is 6 * 1024 * 1024 = 6,291,456 bytes, and its last byte is 7, so the byte
        // comparison catches a truncated upload.
        byte[] photo = new byte[6 * 1024 * 1024];
        photo[photo.length - 1] = 7;
        ProjectEntry pro = SyncJobsTest.saveWorklog("Facade", "Depot", attachment("facade.jpg", photo));
        TestServer.sync();

        pro = new ProjectEntryTable().getProjectEntry(pro.getId(), "_id");
        assertFalse(pro.getRequestUpdateToServer());
        assertEquals(1, serverAttachment(pro).getInt("upload_done"));
        assertArrayEquals(photo, s3Object(serverAttachment(pro).getString("s3_key")));
        // The Pro organization also uploads what its free time left behind, and posts the entry again.
        assertEquals(1, serverAttachment(free).getInt("upload_done"));
        assertArrayEquals("floor plan".getBytes(), s3Object(serverAttachment(free).getString("s3_key")));

        // A stored transfer id whose record the transfer utility no longer has starts a fresh upload.
        Attachment lost = attachment("lost.jpg", "lost".getBytes());
        ProjectEntry again = SyncJobsTest.saveWorklog("Scaffold", "Depot", lost);
        lost.setS3TransferId(4242);
        // The id is stored through the attachment table, so the uploader reads it back from there
        // when it runs.
        new AttachmentTable().saveS3TransferDetails(lost);
        AtomicBoolean done = new AtomicBoolean();
        // Runs the uploader directly instead of through TestServer.sync, and its callback sets the
        // flag when it finishes.
        new ProjectSyncUploader(RuntimeEnvironment.getApplication(), Bitacora.session.getUserId()).sync(() -> done.set(true));
        // Polls up to 1000 times, idling the main looper and sleeping 10 ms each time, so the
        // callback has about ten seconds to run.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            SyncJobsTest.idle();
            Thread.sleep(10);
        }
        assertTrue(done.get());
        again = new ProjectEntryTable().getProjectEntry(again.getId(), "_id");
        assertArrayEquals("lost".getBytes(), s3Object(serverAttachment(again).getString("s3_key")));
    }
}
