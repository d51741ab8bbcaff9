/*
 * Lets the user pick one or more openable files of any type through ACTION_GET_CONTENT and returns
 * their content URIs.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class FileFetcher extends AttachmentFetcher {

    public static final int REQUEST_CODE = 3;

    public FileFetcher(Activity activity) {
        super(activity);
    }

    @Override
    public void fetch(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection is requested only on API 18 and above, where EXTRA_ALLOW_MULTIPLE
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("*/*");
        // Uses the same request code scheme as CameraFetcher: requestCode * 10 + 3.
        activity.startActivityForResult(intent, requestCode * 10 + REQUEST_CODE);
    }

    @Override
    public Uri[] getUrisFromResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A multi-select result lists its URIs in ClipData. Without items, the single URI
                // from getData is returned as a one-element array. A result other than RESULT_OK
                // gives null.
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    List<Uri> uris = new ArrayList<>();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                    return uris.toArray(new Uri[uris.size()]);
                }
            }

            Uri[] fileUris = new Uri[1];
            fileUris[0] = data.getData();
            return fileUris;
        }

        return null;
    }
}
