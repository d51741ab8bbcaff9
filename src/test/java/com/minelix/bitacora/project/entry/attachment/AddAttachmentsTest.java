/*
 * Robolectric tests of attaching files to an entry: from the gallery, the camera or a file picker,
 * removal, duplicates, and the uri helpers in `UriUtils`. `Host` opens each chooser, answers it,
 * submits the screen and returns saved attachments as rows whose first element is the name and
 * second the copy's uri. Native graphics mode lets the tests decode real bitmaps and check widths,
 * orientation and pixel counts. Each test opens a fresh new-entry screen in `@Before`.
 */
package com.minelix.bitacora.project.entry.attachment;

import static com.minelix.bitacora.project.entry.attachment.Host.attachments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.minelix.bitacora.TestServer;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.NewProjectEntryActivity;
import com.minelix.bitacora.util.StorageHelper;
import com.minelix.bitacora.util.UriUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 1-3 of the attachments issue: attachments added to a new entry from the gallery, camera and files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddAttachmentsTest {

    /**
     * Application returned by `Host.start`, used for its package manager, content resolver and app
     * folder.
     */
    private Application app;
    private NewProjectEntryActivity screen;

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Before
    public void openNewEntry() throws Exception {
        // `Host.start` runs before the activity is built, and the activity gets its intent from
        // the application it returns.
        app = Host.start();
        screen = Robolectric.buildActivity(NewProjectEntryActivity.class,
                new Intent(app, NewProjectEntryActivity.class)).setup().get();
    }

    @Test
    public void galleryCameraAndFileBecomeRowsAndAreCopiedIntoTheAppFolderOnSave() throws Exception {
        // Option 0 is the gallery; the returned intent is checked, and two photos are handed back
        // as its result.
        Intent gallery = Host.pick(screen, 0, Host.photo("gate.jpg", 120, 80, 0), Host.photo("wall.jpg", 90, 60, 0));
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // Registers a handler for `ACTION_IMAGE_CAPTURE` so the camera option has an activity to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        IntentForResult camera = Host.attach(screen, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen names where the photo should go; the test writes a 64×48 JPEG there, as a
        // camera would.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Answered with no data, because the photo is already at the output uri.
        Host.answer(screen, camera, null, 3);

        IntentForResult file = Host.attach(screen, 2);
        assertEquals(Intent.ACTION_GET_CONTENT, file.intent.getAction());
        assertEquals("*/*", file.intent.getType());
        Host.answer(screen, file, new Intent().setData(Host.contentUri(Host.textFile("notes.txt", "Gate is done"))), 4);

        // A second of looper time lets thumbnail loading start, and `idleUntil` then waits for
        // each drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first three rows are images and show thumbnails; the fourth, a text file, shows its
        // name and no thumbnail.
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = attachments(screen).getChildAt(i).findViewById(R.id.attachment_thumbnail);
            assertEquals(View.VISIBLE, thumbnail.getVisibility());
            Host.idleUntil(() -> thumbnail.getDrawable() != null);
        }
        TextView notesName = attachments(screen).getChildAt(3).findViewById(R.id.attachment_name);
        assertEquals("notes.txt", notesName.getText().toString());
        assertEquals(View.VISIBLE, notesName.getVisibility());
        assertEquals(View.GONE, attachments(screen).getChildAt(3).findViewById(R.id.attachment_thumbnail).getVisibility());

        Host.submit(screen);
        List<String[]> rows = Host.savedAttachments();
        // Rows keep the attach order: the two gallery photos, then the camera shot with a
        // generated `.jpg` name, then the file.
        assertEquals(4, rows.size());
        assertEquals("gate.jpg", rows.get(0)[0]);
        assertEquals("wall.jpg", rows.get(1)[0]);
        assertTrue(rows.get(2)[0].endsWith(".jpg"));
        assertEquals("notes.txt", rows.get(3)[0]);
        for (String[] row : rows) {
            // Each saved uri points to a copy placed directly in the app folder.
            File copy = new File(Uri.parse(row[1]).getPath());
            assertEquals(StorageHelper.getAppFolder(app), copy.getParentFile());
            assertTrue(copy.exists());
        }
        // A 120-pixel-wide photo keeps its full width, because it is below the size limit.
        assertEquals(120, BitmapFactory.decodeFile(Uri.parse(rows.get(0)[1]).getPath()).getWidth());
    }

    @Test
    public void aPhotoAboveTwoMegapixelsIsSavedNearTwoMegapixelsAndUpright() throws Exception {
        // 4000×3000 is 12 million pixels with a 90° EXIF turn; scaling each side by about 0.41
        // gives roughly 1633×1225, about 2.0 million pixels, and the turn makes it portrait.
        Host.pick(screen, 0, Host.photo("big.jpg", 4000, 3000, ExifInterface.ORIENTATION_ROTATE_90));
        Host.submit(screen);

        String[] row = Host.savedAttachments().get(0);
        assertEquals("big.jpg", row[0]);
        Bitmap saved = BitmapFactory.decodeFile(Uri.parse(row[1]).getPath());
        assertTrue(saved.getWidth() < saved.getHeight());
        int pixels = saved.getWidth() * saved.getHeight();
        assertTrue(pixels + " pixels", pixels > 1_900_000 && pixels < 2_100_000);
    }

    @Test
    public void aTurnedPhotoWithoutANameAndDocumentsOfOtherVolumesOrDownloadIdsMapToNoWrongFile() throws Exception {
        // A turned 40×20 photo is served at a content uri that has no file name;
        // `fixExifOrientation` must return a uri that still decodes.
        byte[] turned = Files.readAllBytes(Host.photo("turned.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90).toPath());
        Uri unnamed = Uri.parse("content://com.example.photos/42");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(unnamed, () -> new ByteArrayInputStream(turned));
        Uri shown = UriUtils.fixExifOrientation(app, unnamed);
        assertNotNull(BitmapFactory.decodeStream(app.getContentResolver().openInputStream(shown)));

        String storage = "com.android.externalstorage.documents";
        String downloads = "com.android.providers.downloads.documents";
        // Registers both document providers, so that their authorities resolve.
        for (String authority : new String[]{storage, downloads}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        new File(dcim, "gate.jpg").createNewFile();
        // The `primary` volume maps onto external storage, for a file and for the root alike;
        // another volume id and a downloads id must not map to any existing file.
        assertTrue(UriUtils.doesFileExist(app, DocumentsContract.buildDocumentUri(storage, "primary:DCIM/gate.jpg")));
        assertTrue(UriUtils.doesFileExist(app, DocumentsContract.buildDocumentUri(storage, "primary:")));
        assertFalse(UriUtils.doesFileExist(app, DocumentsContract.buildDocumentUri(storage, "1A2B-3C4D:DCIM/gate.jpg")));
        assertFalse(UriUtils.doesFileExist(app, DocumentsContract.buildDocumentUri(downloads, "msf:12")));
    }

    @Test
    public void aFileAttachedAlreadyIsNotAddedAgain() throws Exception {
        // An entry already saved with one photo, opened for editing.
        EditProjectEntryActivity entry = Host.savedEntry(Host.photo("gate.jpg", 120, 80, 0));
        // A file manager hands over the file uri of the copy the entry holds already.
        IntentForResult picker = Host.attach(entry, 2);
        // Answered with the file uri of the copy the entry already holds, so after saving there is
        // still one row.
        Host.answer(entry, picker, new Intent().setData(Uri.parse(Host.savedAttachments().get(0)[1])), 1);
        Host.submit(entry);
        assertEquals(1, Host.savedAttachments().size());
    }

    @Test
    public void aRemovedAttachmentIsNotSaved() throws Exception {
        Host.pick(screen, 0, Host.photo("gate.jpg", 120, 80, 0), Host.photo("wall.jpg", 90, 60, 0));
        // Deleting the first row removes "gate.jpg" before saving, leaving only "wall.jpg".
        attachments(screen).getChildAt(0).findViewById(R.id.attachment_delete).performClick();
        assertEquals(1, attachments(screen).getChildCount());
        Host.submit(screen);

        List<String[]> rows = Host.savedAttachments();
        assertEquals(1, rows.size());
        assertEquals("wall.jpg", rows.get(0)[0]);
    }
}
