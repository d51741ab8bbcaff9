/*
 * Opens the gallery from saved worklog entries and checks the gallery's screens: the starting
 * page, file pages that open through a content uri, image pages, comments carried back to the
 * entry, sharing, the panorama button and a slow download that can be paused and resumed. swipe
 * drives the view pager with synthetic drags. panorama writes a JPEG that carries panorama XMP.
 * slowS3 puts a throttled local proxy between the app and the S3 endpoint, and a latch controls
 * it. Each test starts from Host.start, so transfer ids and provider caches begin fresh. The
 * download test changes a system property and the test server, and it starts the server again at
 * its end.
 */
package com.minelix.bitacora.project.entry.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.util.StorageHelper;
import com.sun.net.httpserver.HttpServer;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 4, 5, 7, 8 and 9 of the attachments issue: the gallery screen opened from a saved entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void start() throws Exception {
        Host.start();
    }

    /** A finger drag across the pager, from left to right (to the page before) or the other way. */
    static void swipe(ViewPager pager, boolean toPrevious) {
        // toPrevious starts at 10% of the width and moves right by 15% per step; otherwise it
        // starts at 90% and moves left. With a width of 1000 px the drag runs from 100 to 850 px,
        // or from 900 to 150 px.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, from = pager.getWidth() * (toPrevious ? 0.1f : 0.9f);
        float step = pager.getWidth() * (toPrevious ? 0.15f : -0.15f);
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 10 ms apart form a drag quick and long enough for the pager to turn the page;
        // the up event lands on the last move's point.
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, from + step * 5, y, 0));
        // One second of looper time lets the page-settle scroll finish before the current item is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTappedAttachmentOpensTheGalleryThereAndPagesShowTheImageOrOpenTheFile() throws Exception {
        // Index 1 is notes.txt; "ab" is a name shorter than an extension, and the photo sits on
        // page 0 to swipe back to.
        EditProjectEntryActivity entry = Host.savedEntry(Host.photo("gate.jpg", 400, 300, 0),
                Host.textFile("notes.txt", "Gate is done"), Host.textFile("ab", "Gate"));
        GalleryActivity gallery = Host.openGallery(entry, 1);
        ViewPager pager = gallery.findViewById(R.id.gallery_viewpager);
        // The pager starts on the tapped attachment and not on page 0.
        assertEquals(1, pager.getCurrentItem());

        TextView name = gallery.getCurrentGalleryItemFragment().getView().findViewById(R.id.gallery_item_name);
        // The name label appears only after the page works out that the attachment is a file, so
        // the test waits for it.
        Host.idleUntil(() -> name.getVisibility() == View.VISIBLE);
        assertEquals("Tap to open\n\nnotes.txt", name.getText().toString());
        name.performClick();
        // The tap starts a view intent, which the test reads from the shadow rather than having it
        // run.
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The uri goes through the app's own FileProvider authority with a read grant, and reading
        // it back must give the file's text.
        assertEquals(gallery.getPackageName() + ".provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = gallery.getContentResolver().openInputStream(view.getData())) {
            assertEquals("Gate is done", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The next page, made beside this one, holds a file whose name is shorter than an extension.
        TextView shortName = gallery.itemFragments.get(2).get().getView().findViewById(R.id.gallery_item_name);
        // The neighbouring page loads on its own, so its label also needs a wait.
        Host.idleUntil(() -> shortName.getVisibility() == View.VISIBLE);
        assertEquals("Tap to open\n\nab", shortName.getText().toString());

        // A swipe toward the previous page lands on page 0, the photo.
        swipe(pager, true);
        assertEquals(0, pager.getCurrentItem());
        SubsamplingScaleImageView image = Host.loadedImage(gallery);
        // getSWidth is the source width, so 400 shows that the full image was decoded; doodle
        // editing is offered only on an image page.
        assertEquals(400, image.getSWidth());
        assertTrue(image.isZoomEnabled());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_overlay_edit_doodle).getVisibility());
    }

    @Test
    public void commentsEditedInTheOverlayReturnToTheEntryAndAreSaved() throws Exception {
        EditProjectEntryActivity entry = Host.savedEntry(Host.photo("gate.jpg", 400, 300, 0));
        GalleryActivity gallery = Host.openGallery(entry, 0);
        ((TextView) gallery.findViewById(R.id.gallery_overlay_comments)).setText("Left post leans");
        // Back sends the edited comment as the gallery's result; returnToEntry delivers it to the
        // entry screen.
        gallery.findViewById(R.id.gallery_overlay_back).performClick();
        assertTrue(gallery.isFinishing());
        Host.returnToEntry(entry, gallery);

        TextView comments = Host.attachments(entry).getChildAt(0).findViewById(R.id.attachment_comments);
        assertEquals(View.VISIBLE, comments.getVisibility());
        assertEquals("Left post leans", comments.getText().toString());
        Host.submit(entry);
        // Column 2 of savedAttachments is comments, so the text survives saving.
        assertEquals("Left post leans", Host.savedAttachments().get(0)[2]);
    }

    @Test
    public void shareSendsTheImageThroughAChooser() throws Exception {
        GalleryActivity gallery = Host.openGallery(Host.savedEntry(Host.photo("gate.jpg", 400, 300, 0)), 0);
        gallery.findViewById(R.id.share_image_icon).performClick();

        // Share goes through a chooser whose EXTRA_INTENT is the real ACTION_SEND.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream is the attachment's saved local_uri in column 1.
        assertEquals(Host.savedAttachments().get(0)[1], send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** A JPEG whose XMP says it is an equirectangular panorama, as panorama cameras mark it. */
    static File panorama(String name) throws Exception {
        // 800×400 gives the 2:1 shape of an equirectangular image.
        File file = Host.photo(name, 800, 400, 0);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description"
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:ProjectionType=\"equirectangular\"/>"
                + "</rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the first two bytes, the JPEG start-of-image marker, so the new segment comes
        // right after it.
        out.write(jpeg, 0, 2);
        // An APP1 marker followed by a big-endian length that counts its own two bytes plus the
        // payload; for a 300-byte payload that is 302, written as 0x01 0x2E.
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        out.write(xmp);
        // The rest of the original JPEG follows unchanged, so the file still decodes as the same
        // image.
        out.write(jpeg, 2, jpeg.length - 2);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void thePanoramaButtonShowsForAPanoramaAndOpensTheViewerButStaysHiddenForAPlainImage() throws Exception {
        // Page 0 is the panorama and page 1 a plain photo, so one gallery covers both cases.
        GalleryActivity gallery = Host.openGallery(
                Host.savedEntry(panorama("sky.jpg"), Host.photo("gate.jpg", 400, 300, 0)), 0);
        View button = gallery.findViewById(R.id.gallery_overlay_panorama);
        Host.loadedImage(gallery);
        // The button shows only after the image has loaded and its XMP has been read, so the test
        // waits for it.
        Host.idleUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Host.idleUntil(() -> shadowOf(gallery).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets the saved local_uri of the panorama attachment.
        assertEquals(Uri.parse(Host.savedAttachments().get(0)[1]), viewer.getData());

        // A swipe to the next page moves to the plain photo.
        swipe(gallery.findViewById(R.id.gallery_viewpager), false);
        Host.loadedImage(gallery);
        // About 300 ms of both wall-clock and looper time, so work for the new page can report
        // back before the button is checked.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(View.GONE, button.getVisibility());
    }

    /**
     * The network between the app and S3: a slow link in front of the stand-in, which holds a
     * transfer after its first 32 kB until the gate opens, then goes on 4 kB per 20 ms.
     */
    static HttpServer slowS3(CountDownLatch gate) throws Exception {
        String s3 = TestServer.server.getS3Endpoint();
        String host = s3.substring(0, s3.indexOf("/s3"));
        // Port 0 lets the system pick a free port; the app learns it through the property set
        // below.
        HttpServer link = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        link.createContext("/", ex -> {
            // The request uri still carries the /s3 path, so appending it to the host reaches the
            // same object upstream.
            HttpURLConnection c = (HttpURLConnection) new URL(host + ex.getRequestURI()).openConnection();
            // Forwarding Range lets a resumed download ask for only the bytes it still needs.
            if (ex.getRequestHeaders().getFirst("Range") != null) {
                c.setRequestProperty("Range", ex.getRequestHeaders().getFirst("Range"));
            }
            // Only these headers are copied; the app reads the range and identity of the object
            // from them.
            for (String header : new String[]{"Content-Type", "Content-Range", "ETag", "Last-Modified"}) {
                if (c.getHeaderField(header) != null) {
                    ex.getResponseHeaders().set(header, c.getHeaderField(header));
                }
            }
            // The upstream length is reused, so the app sees the full 40 kB size even while bytes
            // are held back.
            ex.sendResponseHeaders(c.getResponseCode(), c.getContentLengthLong());
            byte[] buffer = new byte[32 * 1024];
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
                 OutputStream out = ex.getResponseBody()) {
                // The first read takes up to 32 kB; after each write the size drops to 4096 and
                // the loop sleeps 20 ms. For 40 kB this gives 32 kB, then 4 kB, 4 kB, then a read
                // of 0 that ends the loop.
                for (int n, size = buffer.length; (n = in.readNBytes(buffer, 0, size)) > 0; size = 4096, Thread.sleep(20)) {
                    out.write(buffer, 0, n);
                    out.flush();
                    // Blocks after the first write until the test opens the gate; once the count
                    // reaches zero, every later wait returns at once.
                    gate.await(20, TimeUnit.SECONDS);
                }
            } catch (IOException | InterruptedException e) {
                ex.close();
            }
        });
        link.start();
        // Sends the app's S3 traffic through the link; it must be set before the gallery starts
        // the download.
        System.setProperty("bitacora.s3_endpoint", "http://127.0.0.1:" + link.getAddress().getPort() + "/s3");
        return link;
    }

    @Test
    public void anAttachmentOfAnEntryFromElsewhereDownloadsWithProgressPausesAndResumesOnTapAndStays() throws Exception {
        // A fixed seed gives the same 40 kB on every run, and the final byte comparison checks it.
        byte[] survey = new byte[40 * 1024];
        new Random(7).nextBytes(survey);
        String key = UUID.randomUUID().toString();
        // The object is PUT straight into the S3 server, so the app has no local copy of it.
        HttpURLConnection put = (HttpURLConnection) new URL(
                TestServer.server.getS3Endpoint() + "/" + S3Helper.BUCKET + "/" + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(survey);
        assertEquals(200, put.getResponseCode());
        // upload_done true marks the attachment as already on S3, so the app's only way to get it
        // is to download it.
        JSONObject entry = new JSONObject().put("day", Bitacora.configuration.getDay()).put("title", "Survey")
                .put("worklog_type", 1).put("project_name", "North")
                .put("organization_id", Bitacora.configuration.getOrganizationId())
                .put("attachments", new JSONArray().put(new JSONObject().put("s3_key", key)
                        .put("name", "survey.pdf").put("upload_done", true)));
        // Posted outside the app's forms, so the entry reaches the local day log only through the
        // sync that follows.
        Thread other = new Thread(() -> new RequestSender(false).post("worklogs", entry, (json, status) -> { }));
        other.start();
        other.join();
        TestServer.sync();
        CountDownLatch gate = new CountDownLatch(1);
        // The link is set up after the sync, so only the attachment download passes through it.
        HttpServer link = slowS3(gate);

        ProjectEntry synced = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(),
                Bitacora.configuration.getDay(), false, false).getEntry(0);
        EditProjectEntryActivity screen = Robolectric.buildActivity(EditProjectEntryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditProjectEntryActivity.class)
                        .putExtra("project_entry", synced)).setup().get();
        GalleryActivity gallery = Host.openGallery(screen, 0);
        View page = gallery.getCurrentGalleryItemFragment().getView();
        TextView details = page.findViewById(R.id.gallery_item_download_details);
        Host.idleUntil(() -> details.getVisibility() == View.VISIBLE);
        // 40 × 1024 bytes show as 40kB.
        assertEquals("Downloading 40kB", details.getText().toString());

        // The transfer waits on the link with 32 kB done: the tap pauses it, and it stops once data flows again
        // (at 36 kB). Resumed, its last 4 kB come in before the screen hears of it (transfer ids start at 1).
        page.performClick();
        // The gate opens only after the pause tap, so the pause lands while the transfer is held
        // at 32 kB.
        gate.countDown();
        View paused = page.findViewById(R.id.gallery_item_paused);
        Host.idleUntil(() -> paused.getVisibility() == View.VISIBLE && paused.getAlpha() == 1f);
        // A pause reported within 200 ms of a progress report (whose fade hides the label) shows the label for good.
        GalleryItemFragment item = gallery.getCurrentGalleryItemFragment();
        // Reports made by hand; 0.9 of 40 kB is the state just before the download ends.
        AttachmentDownloader.DownloadReport progress = new AttachmentDownloader.DownloadReport().progress(0.9f).bytesTotal(40 * 1024);
        item.progressReport(item.attachment, progress);
        // Half a second lets the first report's fade run out before the repeated report and the
        // pause arrive back to back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        item.progressReport(item.attachment, progress);
        item.progressReport(item.attachment, new AttachmentDownloader.DownloadReport().paused(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, paused.getVisibility());
        assertEquals(1f, paused.getAlpha(), 0f);
        page.performClick();
        // Id 1 is reliable because Host.start clears TransferUtility's static state.
        TransferObserver transfer = Bitacora.s3Helper.getTransferUtility(Bitacora.configuration.getOrganizationId())
                .getTransferById(1);
        // Polls for up to about 10 s; refresh rereads the transfer's state after each sleep.
        for (int i = 0; i < 1000 && transfer.getState() != TransferState.COMPLETED; i++, transfer.refresh()) {
            Thread.sleep(10);
        }
        TextView name = page.findViewById(R.id.gallery_item_name);
        // Draws the window while it waits, as the page updates its label only when drawn.
        Host.showUntil(gallery, () -> name.getVisibility() == View.VISIBLE);
        assertEquals("Tap to open\n\nsurvey.pdf", name.getText().toString());

        String[] row = Host.savedAttachments().get(0);
        File file = new File(Uri.parse(row[1]).getPath());
        // The download lands directly in the app folder under the attachment's saved local_uri.
        assertEquals(StorageHelper.getAppFolder(gallery), file.getParentFile());
        assertArrayEquals(survey, Files.readAllBytes(file.toPath()));
        // download_done set to 1 marks the attachment as downloaded.
        try (Cursor cursor = Bitacora.dbHelper.getDatabase().rawQuery("SELECT download_done FROM attachments", null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
        // Stops the link without waiting for open exchanges, then runs TestServer.start again.
        link.stop(0);
        TestServer.start();
    }
}
