/*
 * Takes a photo with the system camera into a timestamped JPEG in the external cache directory.
 * fetch builds the file, stores its name in the camera SharedPreferences and passes its URI as
 * EXTRA_OUTPUT. getUrisFromResult ignores the returned Intent and rebuilds the same path from the
 * stored name. Only one name is kept, so each new fetch replaces the name of the previous one.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.minelix.bitacora.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraFetcher extends AttachmentFetcher {

    public static final int REQUEST_CODE = 2;

    public CameraFetcher(Activity activity) {
        super(activity);
    }

    @Override
    public void fetch(int requestCode) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(activity.getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(activity,
                            "com.minelix.bitacora_io.provider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The caller's code is shifted one decimal place, and this fetcher's code goes in
                // the units digit; for example, requestCode 5 gives 52.
                activity.startActivityForResult(intent, requestCode * 10 + REQUEST_CODE);
            } else {
                Toast.makeText(activity, R.string.unable_to_create_file, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.unable_to_open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the path without creating the file on disk and stores the bare name for
     * getUrisFromResult; names change only once per second.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        File storageDir = activity.getExternalCacheDir();
        File image = new File(storageDir, imageFileName);

        getPreferences().edit().putString("file", imageFileName).apply();

        return image;
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences("camera", Context.MODE_PRIVATE);
    }

    @Override
    public Uri[] getUrisFromResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, such as a cancelled capture, returns null.
        if (resultCode == Activity.RESULT_OK) {
            File file = new File(activity.getExternalCacheDir(), getPreferences().getString("file", ""));

            return new Uri[]{Uri.fromFile(file)};
        }

        return null;
    }
}
