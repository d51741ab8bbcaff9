package com.minelix.bitacora.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import com.minelix.bitacora.Bitacora;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for content and file URIs. Most methods read the URI scheme, so the URI must have
 * one.
 */
public class UriUtils {


    /*
     * Returns whether an URI points to an existing file or not,
     * that is the URI has been correctly mapped to a file.
     */
    public static boolean doesFileExist(Context context, Uri uri){
        String path;

        // Without a context only the raw URI path is available. That is a real file path only for
        // file URIs.
        if( context != null){
            path = UriUtils.getPath(context, uri);
        }else{
            path = uri.getPath();
        }

        // A URI that can't be mapped to a path counts as missing.
        return (path != null) && new File(path).exists();
    }

    public static boolean isImage(Context context, Uri uri){
        // Content URIs are judged by the provider's MIME type. File URIs are judged by actually
        // reading the image header.
        if(uri.getScheme().equals( ContentResolver.SCHEME_CONTENT)){
            final String mimeType = context.getContentResolver().getType(uri);
            return (mimeType != null) &&  mimeType.startsWith("image");
        }else if(uri.getScheme().equals( ContentResolver.SCHEME_FILE)){
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the header is decoded and no pixels are allocated. If decoding fails the out
            // sizes are not positive, so the check returns false.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(uri.getPath(), opts);
            return (opts.outWidth > 0) && (opts.outHeight > 0);
        }
        return false;
    }

    /*
     * If the image has a rotation in the EXIF data, we modify the image to remove
     * the rotation. Also flips it if it was flipped.
     *
     * The uri must be a file or resource.
     *
     */
    public static Uri fixExifOrientation(Context context, Uri uri){
        int orientation = UriUtils.getExifOrientation(context, uri);

        // With no readable EXIF, or an upright image, there is nothing to correct and the same URI
        // comes back.
        if( orientation == ExifInterface.ORIENTATION_UNDEFINED || orientation == ExifInterface.ORIENTATION_NORMAL)
            return uri;

        // getName drops any directory part of the display name, so the output file stays directly
        // inside the cache directory. Without a name the file would be the cache directory itself.
        String fileName = new File(UriUtils.getDisplayName(context, uri)).getName();
        if(fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            return uri;

        // The cache is keyed only by display name. An existing file with that name is returned as
        // the corrected image without decoding again.
        File newFile = new File(context.getCacheDir(), fileName);
        if(newFile.exists())
            return Uri.fromFile(newFile);

        // A scale of 1 keeps the pixel size; only orientation changes.
        Matrix fixMatrix = getExifCorrectionMatrix(orientation, 1);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap img = BitmapFactory.decodeStream(in, null,  null);
            in.close();
            // For 90 and 270 degree orientations the new bitmap has width and height swapped.
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), fixMatrix, false);

            try (OutputStream out = new FileOutputStream(newFile)) {
                // Output is always JPEG at quality 85, whatever the source format or file extension.
                img.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
            }
            return Uri.fromFile(newFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On any failure the original URI is returned, so callers always get a URI back.
        return uri;
    }

    /*
     * Attempts to find the EXIF orientation of an image. If none is found, we return 0.
     */
    public static int getExifOrientation(Context context, Uri uri){
        try (InputStream imgStream = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(imgStream);
            // A missing orientation tag yields ORIENTATION_NORMAL. UNDEFINED comes back only when
            // the stream can't be opened or parsed.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    /*
     * Returns a matrix that will fix an EXIF orientation specified.
     */
    public static Matrix getExifCorrectionMatrix(int orientation, float scale){
        Matrix fixMatrix = new Matrix();
        int rot = 0;
        int sx = 1;
        int sy = 1;

        // Orientation values not listed here leave no rotation and no flip, only the uniform
        // scale.
        switch( orientation){
            case ExifInterface.ORIENTATION_ROTATE_90:
                //rotatedWidth = el alto, rotatedHeight = el ancho
                rot = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // rotatedWidth = el ancho, rotatedHeight = el alto
                sx = -1;
                sy = -1;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                //rotatedWidth = el alto, rotatedHeight = el ancho
                rot = 270;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // rotatedWidth = el ancho, rotatedHeight = el alto
                sx = -1;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // rotatedWidth = el ancho, rotatedHeight = el alto
                sy = -1;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                //rotatedWidth = el alto, rotatedHeight = el ancho
                sx = -1;
                rot = 90;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                //rotatedWidth = el alto, rotatedHeight = el ancho
                sx = -1;
                rot = 270;
                break;
        }

        // postScale is applied after the rotation, so the mirror acts on the rotated image.
        // Swapping the order would exchange the transpose and transverse results.
        if(rot > 0)
            fixMatrix.postRotate(rot);
        // The scale multiplies the flip signs; for example FLIP_HORIZONTAL with scale 0.5 gives
        // (-0.5, 0.5).
        fixMatrix.postScale(sx*scale, sy*scale);

        return fixMatrix;
    }


    /*
     * Understands both file and content URIs.
     * Returns an array with two values, width and height, or null.
     */
    public static int[] getImageDimensions(Context context, Uri uri){
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            // Other schemes and any exception give null. A stream that can't be decoded still
            // returns an array holding the failed out sizes.
            if(uri.getScheme().equals("content")){
                InputStream in = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(in, null, opts);
                in.close();
                return new int[]{opts.outWidth, opts.outHeight};
            }else if(uri.getScheme().equals("file")){
                BitmapFactory.decodeFile(uri.getPath(), opts);
                return new int[]{opts.outWidth, opts.outHeight};
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }


    /*
     * Attempts to get the original file name of the target URI.
     */
    public static String getDisplayName(Context context, Uri uri){

        // Returns "" for other schemes, a failed query, or a null cursor.
        if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // Only the first row is read; no row or no name column gives "".
                    String display = cursor.moveToFirst() && nameIndex >= 0 ? cursor.getString(nameIndex) : "";
                    cursor.close();
                    return display;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(uri.getScheme().equals(ContentResolver.SCHEME_FILE)){
            return uri.getLastPathSegment();
        }

        return "";
    }


    /*
     * Deletes an URI from cache, if it is in cache.
     */
    public static void deleteIfInCache(Context context, Uri uri){
        // Only file URIs can be deleted here; content URIs are never touched.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            File f = new File(uri.getPath());
            File ca = context.getCacheDir();
            File eca = context.getExternalCacheDir();
            // This is a plain prefix comparison of absolute path strings.
            boolean isCache = f.getAbsolutePath().startsWith(ca.getAbsolutePath());
            boolean isExtCache = false;

            // The external cache directory is null when external storage is unavailable.
            if(!isCache && eca != null){
                isExtCache = f.getAbsolutePath().startsWith( eca.getAbsolutePath() );
            }

            if ( isCache || isExtCache) {
                // A failed delete is only logged; callers are not told.
                if(!f.delete()){
                    Bitacora.v("Unable to delete a file in cache.");
                }
            }
        }
    }


    /*
     * Attempts to get a file path from a Uri.
     * Returns null if the Uri can't be mapped to a file path.
     */
    @SuppressLint("NewApi") public static String getPath(final Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // DocumentsContract needs API 19, which is why the lint warning is suppressed behind this
        // check.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            if(UriUtils.isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // Document ids here look like "volume:relative/path". On the primary volume the
                // part after the colon is appended, so "primary:DCIM/a.jpg" becomes <external
                // storage>/DCIM/a.jpg, and "primary:" its root. Other volumes (removable ones) are
                // not under it: their documents go to the query below.
                final String[] split = docId.split(":", 2);
                if("primary".equalsIgnoreCase(split[0]))
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
            }else if(UriUtils.isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A numeric document id is a row id in the public downloads table. Other ids (e.g.
                // "msf:12" on recent platform versions) keep the document URI for the query below.
                if(id.matches("\\d+"))
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            }else if(UriUtils.isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // The prefix picks the MediaStore table and the part after the colon selects the
                // row by _id. An unknown prefix keeps the document URI but still applies the _id
                // selection.
                if("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }else if("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }else if("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selection = "_id=?";
                selectionArgs = new String[]{split[1]};
            }
        }

        // This handles both original content URIs and the ones rewritten above; the _data column
        // holds the file path.
        if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String path = null;
            Cursor cursor = null;
            final String column = "_data";
            final String[] projection = {column};
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if(cursor != null){
                    // A provider without a _data column throws here. The catch turns that into a
                    // null result.
                    int column_index = cursor.getColumnIndexOrThrow(column);
                    if(cursor.moveToFirst())
                        path = cursor.getString(column_index);
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally{
                if(cursor != null)
                    cursor.close();
            }
            return path;
        }else if(ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())){
            return uri.getPath();
        }

        return null;
    }

    /**
     * The authority strings of the system documents providers tell the document kinds apart.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
