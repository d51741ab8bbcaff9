/*
 * Shows a chooser of attachment types and sends the picked item, and later the activity result, to
 * a matching fetcher. The dialog item text is compared with localized strings to choose a
 * GalleryFetcher, CameraFetcher or FileFetcher, whose fetch starts an activity for a result.
 * getUrisFromResult chooses a fetcher again by integer code and lets it read the returned URIs.
 * Each lookup builds a new fetcher, so nothing is carried between the two steps except what a
 * fetcher stores itself.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.minelix.bitacora.R;

public class AttachmentManager {

    private Activity activity;

    public AttachmentManager(Activity activity) {
        this.activity = activity;
    }

    public void showAddAttachmentDialog(final Context context, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.attachment_dialog_title)
                .setItems(R.array.attachment_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The array is reread so that which indexes the same item list the dialog
                        // shows; a label that matches no fetcher makes the click do nothing.
                        String[] attachmentTypes = context.getResources().getStringArray(R.array.attachment_types);
                        AttachmentFetcher fetcher = getAttachmentFetcher(attachmentTypes[which]);
                        if (fetcher != null) {
                            fetcher.fetch(requestCode);
                        }
                    }
                });

        builder.create().show();
    }

    public Uri[] getUrisFromResult(int requestCode, int resultCode, Intent data) {
        return getAttachmentFetcher(requestCode)
                .getUrisFromResult(requestCode, resultCode, data);
    }

    public AttachmentFetcher getAttachmentFetcher(String type) {

        if (type.equals(activity.getString(R.string.gallery))) {
            return new GalleryFetcher(activity);
        }

        if (type.equals(activity.getString(R.string.camera))) {
            return new CameraFetcher(activity);
        }

        if (type.equals(activity.getString(R.string.file))) {
            return new FileFetcher(activity);
        }

        return null;
    }

    /**
     * Matches the code against each fetcher's REQUEST_CODE constant (2 for camera, 3 for file) and
     * returns null when none matches.
     */
    public AttachmentFetcher getAttachmentFetcher(int type) {

        if (type == GalleryFetcher.REQUEST_CODE) {
            return new GalleryFetcher(activity);
        }

        if (type == CameraFetcher.REQUEST_CODE) {
            return new CameraFetcher(activity);
        }

        if (type == FileFetcher.REQUEST_CODE) {
            return new FileFetcher(activity);
        }

        return null;
    }
}
