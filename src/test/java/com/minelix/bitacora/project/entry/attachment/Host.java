package com.minelix.bitacora.project.entry.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.project.daylog.DayLogProvider;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The Android host around the attachment tests: a fresh process, its storage and the files other apps hand over. */
final class Host {

    /**
     * A process as Android starts it: the manifest's providers exist (Robolectric makes them on first
     * use), and the libraries' static state of the test before is gone (Robolectric keeps it, with the
     * folders and database of that test): FileProvider's folders, TransferUtility's database, status
     * updater and listeners (transfer ids start at 1 again). Storage permission granted; a user
     * signed up and synced.
     */
    static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        ((Map<?, ?>) field(FileProvider.class.getName(), "sCache").get(null)).clear();
        String transfers = "com.amazonaws.mobileconnectors.s3.transferutility.";
        field(transfers + "TransferDBUtil", "transferDBBase").set(null, null);
        field(transfers + "TransferStatusUpdater", "transferStatusUpdater").set(null, null);
        field(transfers + "TransferStatusUpdater", "dbUtil").set(null, null);
        ((Map<?, ?>) field(transfers + "TransferStatusUpdater", "LISTENERS").get(null)).clear();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestServer.signUp("Ana");
        TestServer.sync();
        return app;
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper, 10 ms at a time, until done holds (at most ~20 s). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * As idleUntil, drawing the screen's window each time as the display does (Robolectric draws
     * nothing itself, and the zoomable image view loads its tiles when drawn).
     */
    static void showUntil(Activity screen, BooleanSupplier done) throws InterruptedException {
        View window = screen.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        idleUntil(() -> {
            window.draw(canvas);
            return done.getAsBoolean();
        });
    }

    /** The current gallery page's image once loaded and shown. */
    static SubsamplingScaleImageView loadedImage(GalleryActivity gallery) throws Exception {
        SubsamplingScaleImageView image = gallery.getCurrentGalleryItemFragment().getView()
                .findViewById(R.id.gallery_item_imageview);
        showUntil(gallery, () -> image.isImageLoaded() && image.getAlpha() == 1f);
        return image;
    }

    /** A JPEG of the given size, with an EXIF orientation unless 0, in another app's kind of folder. */
    static File photo(String name, int width, int height, int orientation) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("picked");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** The content uri a picker hands over for a file. */
    static Uri contentUri(File file) {
        Application app = RuntimeEnvironment.getApplication();
        return FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file);
    }

    static ViewGroup attachments(Activity screen) {
        return screen.findViewById(R.id.attachments_container);
    }

    /** Taps the attach button and the source in the dialog (0 gallery, 1 camera, 2 file); returns what the app started. */
    static IntentForResult attach(Activity screen, int source) {
        screen.findViewById(R.id.edit_project_entry_comments_attachment).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, source, source);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The picker's answer; waits until the form shows the attachments. */
    static void answer(Activity screen, IntentForResult started, Intent data, int attachments) throws Exception {
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, data);
        idleUntil(() -> attachments(screen).getChildCount() == attachments
                && screen.findViewById(R.id.attachments_progressbar).getVisibility() == View.GONE);
    }

    /** Picks the files in the picker of the source; returns the picker's intent. */
    static Intent pick(Activity screen, int source, File... files) throws Exception {
        IntentForResult picker = attach(screen, source);
        ClipData picked = ClipData.newRawUri("", contentUri(files[0]));
        for (int i = 1; i < files.length; i++) {
            picked.addItem(new ClipData.Item(contentUri(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        answer(screen, picker, result, attachments(screen).getChildCount() + files.length);
        return picker.intent;
    }

    /** Fills what a worklog needs and submits; the screen finishes once saved. */
    static void submit(Activity screen) throws Exception {
        ((TextView) screen.findViewById(R.id.edit_worklog_title)).setText("Site photos");
        ((TextView) screen.findViewById(R.id.edit_project_entry_project_name)).setText("North");
        screen.findViewById(R.id.project_log_day_details_header_submit_button).performClick();
        idleUntil(screen::isFinishing);
    }

    /** {name, local_uri, comments, doodle} of each saved attachment. */
    static List<String[]> savedAttachments() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = Bitacora.dbHelper.getDatabase().rawQuery(
                "SELECT name, local_uri, comments, doodle FROM attachments ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
            }
        }
        return rows;
    }

    /** A text file in another app's kind of folder. */
    static File textFile(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("picked"), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
        return file;
    }

    /**
     * A worklog saved with these files as attachments (picked in the file picker of the new-entry
     * screen), opened for editing as the day log opens it.
     */
    static EditProjectEntryActivity savedEntry(File... files) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NewProjectEntryActivity screen = Robolectric.buildActivity(NewProjectEntryActivity.class,
                new Intent(app, NewProjectEntryActivity.class)).setup().get();
        pick(screen, 2, files);
        submit(screen);
        ProjectEntry entry = new DayLogProvider().getDayLog(Bitacora.configuration.getOrganizationId(),
                Bitacora.configuration.getDay(), false, false).getEntry(0);
        return Robolectric.buildActivity(EditProjectEntryActivity.class,
                new Intent(app, EditProjectEntryActivity.class).putExtra("project_entry", entry)).setup().get();
    }

    /** The intent as the other side gets it: Android parcels intents between activities, Robolectric does not. */
    static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Taps an attachment of the entry screen and starts the gallery with the intent the app built. */
    static GalleryActivity openGallery(Activity screen, int index) throws Exception {
        attachments(screen).getChildAt(index).findViewById(R.id.attachment_content_container).performClick();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(GalleryActivity.class.getName(), started.intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, parceled(started.intent)).setup().get();
        shadowOf(gallery).clearNextStartedActivities();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return gallery;
    }

    /** The gallery's result, as Android hands it to the entry screen that started it. */
    static void returnToEntry(Activity screen, GalleryActivity gallery) {
        shadowOf(screen).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(),
                parceled(shadowOf(gallery).getResultIntent()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Host() {
    }
}
