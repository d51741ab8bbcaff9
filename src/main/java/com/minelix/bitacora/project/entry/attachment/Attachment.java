/*
 * A file attached to a project entry: its name, local uri, S3 key, comments, transfer flags and an
 * optional doodle. It can be sent through a Parcel and read from or written to JSON. Before
 * saving, copyToAppFolder and compressImage copy the file into the app folder under a name that
 * does not collide, and downsize large images to about two megapixels. findCopyInAppFolder and
 * removeDownloadedDuplicate reuse a byte-identical file already in the folder instead of keeping
 * two copies. Equality goes by id, or by uri or S3 key when an id is missing.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.minelix.bitacora.util.UriUtils;
import com.minelix.bitacora.util.doodle.Doodle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Parcelable{

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * 0 means not yet stored; equals treats only positive ids as identities.
     */
    private long id;
    private String name;
    private Uri localUri;
    private String s3Key;
    private String comments;
    private boolean uploadDone;
    private boolean downloadDone;
    private int s3TransferId;
    private Doodle doodle;

    public static final int MAX_IMAGE_SIZE = 2_000_000; // Pixels
    public static final int JPEG_QUALITY = 85;

    public Attachment () {
        doodle = new Doodle();
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one side without the
     * other corrupts every field after it.
     */
    protected Attachment(Parcel in) {
        id = in.readLong();
        name = in.readString();
        localUri = in.readParcelable(Uri.class.getClassLoader());
        s3Key = in.readString();
        comments = in.readString();
        uploadDone = in.readByte() == 1;
        downloadDone = in.readByte() == 1;
        s3TransferId = in.readInt();

        int doodleSize = in.readInt();
        byte[] doodleArray = new byte[doodleSize];
        in.readByteArray(doodleArray);
        // An empty array stands for no doodle (read from JSON without upload done); a doodle
        // takes at least its 12-byte header.
        if (doodleSize > 0) {
            doodle = new Doodle();
            doodle.readByteArray(doodleArray);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeParcelable(localUri, flags);
        dest.writeString(s3Key);
        dest.writeString(comments);
        dest.writeByte((byte) (uploadDone ? 1 : 0));
        dest.writeByte((byte) (downloadDone ? 1 : 0));
        dest.writeInt(s3TransferId);
        // A missing doodle is written as length 0, which the parcel constructor reads back as a
        // null doodle.
        byte[] doodleByteArray = doodle != null ? doodle.toByteArray() : new byte[0];
        dest.writeInt(doodleByteArray.length);
        dest.writeByteArray(doodleByteArray);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isLocalUriReadyToSave (File appFolder) {
        // True only for a file: uri whose path starts with the app folder path; content: uris
        // always need copying.
        return localUri != null &&
                localUri.getScheme().equals("file") &&
                new File(localUri.getPath()).toString().startsWith(appFolder.toString());
    }

    @SuppressWarnings("RedundantThrows")
    public void copyToAppFolder(Context context, File appFolder) throws Exception{
        int bufferSize = 1_000;

        if (!isLocalUriReadyToSave(appFolder)) {
            if (!findCopyInAppFolder(context, appFolder)) {
                InputStream is = context.getContentResolver().openInputStream(localUri);
                File newFile = makeNewFile(appFolder);
                OutputStream os = new FileOutputStream(newFile);

                byte[] b = new byte[bufferSize];
                int read;

                try {
                    if (is != null) {
                        while ((read = is.read(b, 0, bufferSize)) >= 0) {
                            os.write(b, 0, read);
                        }

                    } else {
                        throw new Exception ("Can't read the file.");
                    }
                } finally {
                    os.close();
                    if (is != null) is.close();
                }

                UriUtils.deleteIfInCache(context, localUri);
                localUri = Uri.fromFile(newFile);
            }
        }
    }

    /**
     * findCopyInAppFolder may point localUri at an identical file already present. When that
     * happens, the file at the previous uri is deleted and the result of the delete is returned;
     * otherwise nothing is deleted and the result is false.
     */
    public boolean removeDownloadedDuplicate(Context context, File appFolder) {
        Uri thisUri = localUri;

        try {
            findCopyInAppFolder(context, appFolder);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!thisUri.equals(localUri)) {
            File file = new File (thisUri.getPath());
            return file.delete();
        }
        return false;
    }

    /**
     * Images at or under 2,000,000 pixels are left alone. For larger ones each loop pass quarters
     * the pixel count and doubles the divider: 12,000,000 → 3,000,000 → 750,000 gives divider 4.
     * Half of that, 2, becomes inSampleSize, so the decoded bitmap stays above the limit, and the
     * matrix then scales it down to about the limit while applying the EXIF rotation. The result
     * is saved as a JPEG at quality 85 in a new file, and localUri moves to it.
     */
    public void compressImage(Context context, File appFolder) {
        if (!UriUtils.isImage(context, localUri)) return;

        int []dimensions = UriUtils.getImageDimensions(context, localUri);
        if (dimensions == null) return;

        int megapixels = dimensions[0] * dimensions[1];
        if (megapixels <= MAX_IMAGE_SIZE) return;

        int megapixelDivider = 1;
        while (megapixels > MAX_IMAGE_SIZE) {
            megapixels /= 4;
            megapixelDivider *= 2;
        }
        int downSampling = megapixelDivider / 2;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = downSampling;

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(localUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            // From the decoded size, e.g. 2000×1500 after inSampleSize 2: sqrt(2,000,000 / 3,000,000) ≈ 0.82.
            float scale = (float) Math.sqrt(MAX_IMAGE_SIZE / (float) (bitmap.getWidth() * bitmap.getHeight()));

            Matrix matrix = UriUtils.getExifCorrectionMatrix(UriUtils.getExifOrientation(context, localUri), scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            File file = makeNewFile(appFolder);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fileOutputStream);
            fileOutputStream.close();

            UriUtils.deleteIfInCache(context, localUri);
            localUri = Uri.fromFile(file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks every regular file in the folder, other than the current uri, whose name matches,
     * comparing its bytes with the uri's content. The first identical file becomes localUri and
     * the result is true.
     */
    public boolean findCopyInAppFolder (Context context, File appFolder) throws Exception {
        if (appFolder.exists()) {
            for (File file :appFolder.listFiles()) {
                if (!file.isDirectory() && !Uri.fromFile(file).equals(localUri) && isFileNameAMatch(file.getName())) {
                    InputStream fileStream = new FileInputStream(file);
                    InputStream uriStream = context.getContentResolver().openInputStream(localUri);
                    boolean identical = areInputStreamsIdentical(fileStream, uriStream);
                    fileStream.close();
                    if (uriStream != null) uriStream.close();
                    if (identical) {
                        localUri = Uri.fromFile(file);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * "photo.jpg" matches "photo.jpg" and "photo_2.jpg" but not "photo_2.png". A dotless name
     * matches any file name it prefixes. A file name with no dot makes substring throw when name
     * has one, which is caught and yields false.
     */
    public boolean isFileNameAMatch (String fileName) {
        try {
            boolean isAMatch = false;

            if (name.contains(".")) {
                int nameLastIndex = name.lastIndexOf(".");
                int fileNameLastIndex = fileName.lastIndexOf(".");

                String incomingName = name.substring(0, nameLastIndex);
                String incomingNameExtension = name.substring(nameLastIndex, name.length() );

                String fileNameNoExtension = fileName.substring(0, fileNameLastIndex);
                String fileNameExtension = fileName.substring(fileNameLastIndex, fileName.length() );

                isAMatch = fileNameExtension.equals(incomingNameExtension) && fileNameNoExtension.startsWith(incomingName);

            } else {
                isAMatch = fileName.startsWith(name);
            }

            return isAMatch;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares byte by byte and requires both streams to end together, so a prefix of the other is
     * not identical; a null stream gives false. The streams are not closed here.
     */
    public boolean areInputStreamsIdentical(InputStream first_, InputStream second_) throws IOException {
        if (first_ == null || second_ == null) return false;

        final BufferedInputStream first = first_ instanceof BufferedInputStream ? (BufferedInputStream)first_ : new BufferedInputStream(first_);
        final BufferedInputStream second = second_ instanceof BufferedInputStream ? (BufferedInputStream)second_ : new BufferedInputStream(second_);

        for(int b = first.read(); b != -1; b = first.read()) {
            if(b != second.read()) return false;
        }

        return second.read() == -1;
    }

    /**
     * Uses only the last path segment of name and counts up from _2 until a free name is found:
     * "photo.jpg" → "photo_2.jpg" → "photo_3.jpg". For a dotless name each try also replaces
     * fileName and the name field, so suffixes pile up: "notes" → "notes_2" → "notes_2_3".
     */
    public File makeNewFile(File appFolder) {
        int fileNumber = 2;
        String fileName = new File(name).getName();
        File testFile = new File(appFolder, fileName);

        while (testFile.exists()) {
            String newName;

            if (fileName.contains(".")) {
                int index = fileName.lastIndexOf(".");
                newName = fileName.substring(0, index) + "_" + fileNumber++ + fileName.substring(index);

            } else {
                newName = fileName + "_" + fileNumber++;
                fileName = newName;
                name = newName;
            }

            testFile = new File(appFolder, newName);
        }

        return testFile;
    }

    /**
     * "s3_key" and "name" are required and throw when absent. A doodle is kept only when
     * "upload_done" is 1; otherwise it is dropped to null.
     */
    public void readJSON(JSONObject jsonObject) throws JSONException {
        s3Key = jsonObject.getString("s3_key");
        name = jsonObject.getString("name");
        comments = jsonObject.isNull("comments") ? "" : jsonObject.optString("comments");

        // An empty, null or missing comment is stored as null.
        if (comments.length() == 0) {
            comments = null;
        }

        uploadDone = jsonObject.optInt("upload_done", 0) == 1;

        if (!uploadDone) {
            doodle = null;

        } else {
            doodle.readBase64(jsonObject.optString("doodle"));
        }
    }

    public JSONObject toJSON () throws JSONException {
        JSONObject json = new JSONObject();

        json.put("s3_key", s3Key);
        json.put("name", name);
        json.put("comments", comments != null ? comments : JSONObject.NULL);
        // The doodle goes out only for uploaded attachments that have at least one path; otherwise
        // it is written as null.
        json.put("doodle", uploadDone && doodle.getDoodlePaths().size() > 0 ? doodle.toBase64() : JSONObject.NULL);
        json.put("upload_done", uploadDone);

        return json;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Uri getLocalUri() {
        return localUri;
    }

    public void setLocalUri(Uri localUri) {
        this.localUri = localUri;
    }

    public String getS3Key() {
        return s3Key;
    }

    public void setS3Key(String s3Key) {
        this.s3Key = s3Key;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public boolean isUploadDone() {
        return uploadDone;
    }

    public void setUploadDone(boolean uploadDone) {
        this.uploadDone = uploadDone;
    }

    public boolean isDownloadDone() {
        return downloadDone;
    }

    public void setDownloadDone(boolean downloadDone) {
        this.downloadDone = downloadDone;
    }

    public int getS3TransferId() {
        return s3TransferId;
    }

    public void setS3TransferId(int s3TransferId) {
        this.s3TransferId = s3TransferId;
    }

    public Doodle getDoodle () {
        return doodle;
    }

    /**
     * Copies into the existing doodle, so this attachment's doodle must not be null.
     */
    public void copyEditableFields (Attachment another) {
        setComments(another.getComments());
        getDoodle().copy(another.getDoodle());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Attachment) {
            Attachment another = (Attachment)obj;

            // A shared positive id settles equality before the uri or key are looked at.
            if (another.id == id && id > 0) {
                return true;
            }

            else if (another.id == 0 || id == 0) {
                // Without an id on both sides, compare by uri or S3 key
                if (another.localUri != null && localUri != null &&
                        another.localUri.equals(localUri)) return true;

                if (another.s3Key != null && !another.s3Key.isEmpty() && s3Key != null &&
                        another.s3Key.equals(s3Key)) return true;
            }
        }

        // Falls back to identity, so two attachments with different nonzero ids are never equal.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Equal attachments may share only the id, only the uri or only the S3 key (see equals),
        // so no field hashes them alike: all attachments share one hash.
        return 0;
    }

    @Override
    public String toString() {
        return super.toString() + ", attachment id " + id + ", name "  + name + ", uri " + localUri + ", s3 " + s3Key + ", comments " + comments +
                ", upload done " + uploadDone + ", download done " + downloadDone + ", s3 transfer id " + s3TransferId;
    }
}
