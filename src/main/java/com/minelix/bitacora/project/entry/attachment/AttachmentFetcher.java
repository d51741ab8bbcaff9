/*
 * Base for attachment sources: fetch starts a picker for a request code, and getUrisFromResult
 * turns the activity result into URIs.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public abstract class AttachmentFetcher {

    protected Activity activity;

    public AttachmentFetcher(Activity activity) {
        this.activity = activity;
    }

    abstract public void fetch(int requestCode);

    abstract public Uri[] getUrisFromResult(int requestCode, int resultCode, Intent data);
}
