/*
 * Chooses where app files go: a Bitacora folder in the external storage root when write permission
 * is granted and that folder exists or can be created, otherwise the app's own external files
 * folder. checkPermissions asks for that permission at most once per install, remembering the
 * request in a private preferences file, so later calls fall back silently.
 */
package com.minelix.bitacora.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

public class StorageHelper {

    public static boolean canStoreInRootFolder(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED;
    }

    private static File getRootAppFolder() {
        File root = Environment.getExternalStorageDirectory();
        return new File(root, "Bitacora");
    }

    private static File getExternalAppFolder(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getAppFolder(Context context) {
        if (canStoreInRootFolder(context)) {
            File rootFolder = getRootAppFolder();
            // exists() short-circuits, so mkdir runs only for a missing folder; if creation fails,
            // the app-specific folder is used.
            if (rootFolder.exists() || rootFolder.mkdir()) {
                return rootFolder;
            }
        }
        return getExternalAppFolder(context);
    }

    /**
     * Requests the necessary permissions to the user.
     *
     * @return true if the permission requests have just been performed; false otherwise.
     */
    public static boolean checkPermissions(Activity activity, int requestCode) {
        if (!canStoreInRootFolder(activity)) {
            // The flag is read from the private storage preferences file.
            if (getPreferences(activity).getBoolean("has_requested_permission", false)) {
                // The permission has already been requested once; don't ask again.
                return false;
            }

            // First time. Mark as requested and ask to grant the permission.
            getPreferences(activity).edit().putBoolean("has_requested_permission", true).apply();
            // The flag is written before the request, so a dismissed or denied dialog is still
            // never shown again.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return true;
        }
        return false;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }
}
