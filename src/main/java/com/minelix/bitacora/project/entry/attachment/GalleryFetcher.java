package com.minelix.bitacora.project.entry.attachment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Picks one or more images from the gallery. The picker answers like the file picker, so the uris
 * are read by FileFetcher.getUrisFromResult.
 */
public class GalleryFetcher extends FileFetcher {

    /**
     * Low digit of the activity request code. fetch sends requestCode * 10 + 1, so 2 becomes 21.
     */
    public static final int REQUEST_CODE = 1;

    public GalleryFetcher(Activity activity) {
        super(activity);
    }

    @Override
    public void fetch(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode * 10 + REQUEST_CODE);
    }
}
