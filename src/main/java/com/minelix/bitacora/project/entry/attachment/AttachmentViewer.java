/*
 * Opens attachments in other apps. A panorama opens through the Google Play services Panorama API,
 * and any other file through a FileProvider URI with a MIME type guessed from its extension. Both
 * panorama methods load panorama info for the local URI asynchronously on the shared
 * Bitacora.googleApiClient and act only in the callback. When a file cannot be opened, the user
 * sees an alert instead.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.util.AlertUtil;
import com.minelix.bitacora.util.UriUtils;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.panorama.Panorama;
import com.google.android.gms.panorama.PanoramaApi;

import java.io.File;

public class AttachmentViewer extends FileProvider {

    Context context;

    public AttachmentViewer(Context context) {
        this.context = context;
    }


    /**
     * Runs successRunnable only when the lookup succeeds and returns a viewer intent; in every
     * other case nothing happens.
     */
    public void checkIsPanorama(Attachment attachment, final Runnable successRunnable) {
        PendingResult<PanoramaApi.PanoramaResult> result =
                Panorama.PanoramaApi.loadPanoramaInfo(Bitacora.googleApiClient, attachment.getLocalUri());
        result.setResultCallback(new ResultCallback<PanoramaApi.PanoramaResult>() {
            @Override
            public void onResult(PanoramaApi.PanoramaResult result) {
                if (result.getStatus().isSuccess()) {
                    Intent intent = result.getViewerIntent();
                    if (intent != null) {
                        successRunnable.run();
                    }
                }
            }
        });
    }

    /**
     * Repeats the lookup and starts the returned viewer intent when the lookup succeeds.
     */
    public void openAsPanorama(Attachment attachment) {
        Panorama.PanoramaApi.loadPanoramaInfo(Bitacora.googleApiClient, attachment.getLocalUri()).setResultCallback(
                new ResultCallback<PanoramaApi.PanoramaResult>() {
                    @Override
                    public void onResult(PanoramaApi.PanoramaResult result) {
                        if (result.getStatus().isSuccess()) {
                            Intent viewerIntent = result.getViewerIntent();
                            if (viewerIntent != null) {
                                context.startActivity(viewerIntent);
                            }
                        }
                    }
                });
    }

    /**
     * success stays false unless startActivity is reached, so a path without an extension, or any
     * exception, including one from a null path, ends in the unable_to_open_file alert.
     */
    public void openAttachment(Attachment attachment) {
        boolean success = false;

        try {

            MimeTypeMap myMime = MimeTypeMap.getSingleton();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String path = UriUtils.getPath(context, attachment.getLocalUri());
            path = fileExt(path);

            if (path != null) {
                // fileExt keeps the leading dot, so it is dropped before the MIME lookup; an
                // unknown extension gives a null type.
                String newMimeType = myMime.getMimeTypeFromExtension(path.substring(1));

                File file = new File(attachment.getLocalUri().getPath());

                // The content URI uses the authority packageName + ".provider", which must match a
                // provider declared for the app.
                Uri uri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(uri, newMimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!success) {
            AlertUtil.showMessage(context, context.getString(R.string.unable_to_open_file));
        }
    }

    /**
     * Returns the lowercased text from the last dot, with any query, percent-escape and later path
     * part cut off, or null when there is no dot. Example: "/x/Report.PDF?v=1" gives ".pdf", and
     * "photo.jpg%20copy" gives ".jpg".
     */
    private String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".")).toLowerCase();

            // On url parse will have percent
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }

            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }

            return ext;
        }
    }
}
