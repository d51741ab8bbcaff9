/*
 * Drives the gallery's doodle editor on a saved photo attachment using synthetic finger strokes.
 * It checks that each pen colour reaches the path it draws, that undo, redo and clear change the
 * path count, that done keeps strokes and that back drops strokes added since. It then checks that
 * the kept doodle is stored in the local attachments table and, after the organisation goes pro
 * and syncs, in the attachment the server returns. The helpers tap, stroke and paths read the
 * gallery and doodleView fields, so the test must set both before calling them.
 */
package com.minelix.bitacora.project.entry.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.util.doodle.Doodle;
import com.minelix.bitacora.util.doodle.DoodleFingerControlView;
import com.minelix.bitacora.util.doodle.DoodleView;
import com.minelix.bitacora.request.RequestSender;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

/** Job 6 of the attachments issue: a doodle drawn on an image of the gallery, saved and sent once uploaded. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoodleTest {

    /**
     * Set by the test once the gallery opens; tap looks its views up here.
     */
    private GalleryActivity gallery;
    private DoodleView doodleView;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class; the per-process reset happens in the test through Host.start.
        TestServer.start();
    }

    private void tap(int id) {
        gallery.findViewById(id).performClick();
    }

    /** A finger stroke across the middle of the image, the nth one a bit lower. */
    private void stroke(int n) {
        long t = SystemClock.uptimeMillis();
        // Each stroke starts at 30% of the width and 40% of the height, plus 15 px per n, so
        // strokes 0, 1 and 2 lie 0, 15 and 30 px apart instead of on top of one another.
        float x = doodleView.getWidth() * 0.3f, y = doodleView.getHeight() * 0.4f + 15 * n;
        doodleView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of 20 px each, 10 ms apart, so a path records more than one point; the up
        // event ends at x+80, where the last move ended.
        for (int i = 1; i <= 4; i++) {
            doodleView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + 20 * i, y, 0));
        }
        doodleView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 80, y, 0));
        // Gives posted work on the main looper two seconds to run before the path count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private int paths() {
        return doodleView.getDoodle().getDoodlePaths().size();
    }

    @Test
    public void aDoodleInThreeColoursWithUndoRedoAndClearReturnsToTheEntryAndIsSavedWhileBackCancelsEditing()
            throws Exception {
        // This class has no @Before, so the fresh process, storage grant and signed-up user come
        // from here.
        Host.start();
        EditProjectEntryActivity entry = Host.savedEntry(Host.photo("gate.jpg", 400, 300, 0));
        gallery = Host.openGallery(entry, 0);
        Host.loadedImage(gallery);
        // The doodle view belongs to the current page fragment, so it is found through that
        // fragment's view and not through the activity.
        doodleView = gallery.getCurrentGalleryItemFragment().getView().findViewById(R.id.gallery_item_doodleview);

        tap(R.id.gallery_overlay_edit_doodle);
        // Entering doodle mode swaps the main overlay panel for the doodle controls.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_overlay_doodle_controls).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_overlay_panel_main).getVisibility());
        int[] pens = {R.id.gallery_overlay_doodle_controls_black, R.id.gallery_overlay_doodle_controls_blue,
                R.id.gallery_overlay_doodle_controls_red};
        for (int i = 0; i < 3; i++) {
            tap(pens[i]);
            stroke(i);
            // Each stroke adds one path, so path i was drawn by stroke i with pen i; its colour
            // must equal the colour the pen view reports.
            Doodle.Path path = doodleView.getDoodle().getDoodlePaths().get(i);
            assertEquals(((DoodleFingerControlView) gallery.findViewById(pens[i])).getColor(), path.color);
            assertTrue(path.points.size() > 1);
        }
        assertEquals(3, paths());
        // Undo removes the last of three paths, and redo brings it back.
        tap(R.id.gallery_overlay_doodle_undo);
        assertEquals(2, paths());
        tap(R.id.gallery_overlay_doodle_redo);
        assertEquals(3, paths());
        // Clear empties the doodle to zero paths.
        tap(R.id.gallery_overlay_doodle_controls_clear);
        assertEquals(0, paths());
        stroke(0);
        stroke(1);
        // Done keeps the two new strokes; these two are what is saved and uploaded later.
        tap(R.id.gallery_overlay_doodle_controls_done);
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_overlay_doodle_controls).getVisibility());

        tap(R.id.gallery_overlay_edit_doodle);
        tap(pens[0]);
        // A third stroke in a second editing session; back must throw it away and return to the
        // two paths kept by done.
        stroke(2);
        assertEquals(3, paths());
        tap(R.id.gallery_overlay_back);
        assertEquals(2, paths());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_overlay_panel_main).getVisibility());

        // A second back, with no editing open, leaves the gallery.
        tap(R.id.gallery_overlay_back);
        assertTrue(gallery.isFinishing());
        Host.returnToEntry(entry, gallery);
        Host.submit(entry);
        Doodle saved = new Doodle();
        // Column 3 of savedAttachments holds the doodle as base64; its width of 400 matches the
        // photo's pixel width, not the view's.
        saved.readBase64(Host.savedAttachments().get(0)[3]);
        assertEquals(2, saved.getDoodlePaths().size());
        assertEquals(400, saved.getWidth());

        // Billing reads as paid only around the go_pro request; finally sets it back even if the
        // request throws.
        TestServer.server.setBillingPaid(true);
        try {
            call("organizations/" + Bitacora.configuration.getOrganizationId() + "/go_pro",
                    new JSONObject().put("subscription_plan_confirmed", true));
        } finally {
            TestServer.server.setBillingPaid(false);
        }
        TestServer.sync();
        // The entry's project is found through day log entry 0, and its remote id names the
        // project on the server.
        long project = Bitacora.projectsHolder.getProjectWithId(
                new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(),
                        Bitacora.configuration.getDay(), false, false).getEntry(0).getProjectId()).getRemoteId();
        // A GET with no body; the first attachment of the first synced entry is the one uploaded
        // here.
        JSONObject sent = call("projects/" + project + "/sync_entries", null)
                .getJSONArray("entries").getJSONObject(0).getJSONArray("attachments").getJSONObject(0);
        assertEquals(1, sent.getInt("upload_done"));
        Doodle uploaded = new Doodle();
        uploaded.readBase64(sent.getString("doodle"));
        assertEquals(2, uploaded.getDoodlePaths().size());
    }

    /** A request of the app's user to the server, from another thread as the app sends them. */
    private static JSONObject call(String path, JSONObject body) throws Exception {
        // One-element array so the lambda can store the reply; it is read only after join, so it
        // holds what the listener set on that thread, or null if it set nothing.
        JSONObject[] reply = new JSONObject[1];
        RequestSender.Listener listener = (json, status) -> reply[0] = json;
        Thread thread = new Thread(() -> {
            // A null body selects a GET with an empty parameter list; any other body is POSTed.
            if (body != null) {
                new RequestSender(false).post(path, body, listener);
            } else {
                new RequestSender(false).get(path, new ArrayList<>(), listener);
            }
        });
        thread.start();
        thread.join();
        return reply[0];
    }
}
