/*
 * Stores the attachments of project entries in the SQLite table attachments and maps rows to
 * Attachment objects and back. Every read goes through adaptAttachmentToCursor, which also resets
 * the download state of rows whose local file is gone and writes that reset back at once.
 * saveAttachmentsForProjectEntry reconciles an entry's in-memory list with its stored rows by id
 * or S3 key. The transfer fields are written separately by saveS3TransferDetails and
 * foundDeletedS3Key, keyed by S3 key, so all rows that share a key change together.
 */
package com.minelix.bitacora.project.entry.attachment;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.util.UriUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AttachmentTable extends DbHelper.Table {

    /**
     * Columns loaded into Attachment objects; project_entry_id is left out because it is only used
     * in WHERE clauses.
     */
    public static final String[] MODEL_PROJECTION = new String[]{
            "_id",
            "name",
            "s3_key",
            "local_uri",
            "upload_done",
            "download_done",
            "s3_transfer_id",
            "comments",
            "doodle",
    };

    @Override
    public String getName() {
        return "attachments";
    }

    @Override
    public String getSqlCreateEntries() {

        return "CREATE TABLE " + getName() +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "s3_key TEXT," +
                "local_uri TEXT," +
                "project_entry_id INTEGER," +
                "upload_done INTEGER," +
                "download_done INTEGER," +
                "s3_transfer_id INTEGER," +
                "comments TEXT," +
                "doodle TEXT" +
                ")";
    }

    /**
     * Returns a fresh copy, so callers never hold the shared public array.
     */
    private String[] getModelProjection() {
        List<String> projection = new ArrayList<>();
        projection.addAll(Arrays.asList(MODEL_PROJECTION));
        return projection.toArray(new String[projection.size()]);
    }

    private Attachment makeAttachmentFromCursor(Cursor cursor) {

        Attachment attachment = new Attachment();
        adaptAttachmentToCursor(attachment, cursor);

        return attachment;
    }

    /**
     * Fills an existing Attachment from the cursor's current row, which must have been queried
     * with the model projection. A null local_uri leaves the attachment's URI as it was.
     */
    private void adaptAttachmentToCursor(Attachment attachment, Cursor cursor) {

        attachment.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        attachment.setName(cursor.getString(cursor.getColumnIndex("name")));

        Uri localUri = null;

        String parsedUri = cursor.getString(cursor.getColumnIndex("local_uri"));

        if (parsedUri != null) {
            localUri = Uri.parse(parsedUri);
        }

        if (localUri != null) {
            attachment.setLocalUri(localUri);
        }

        attachment.setS3Key(cursor.getString(cursor.getColumnIndex("s3_key")));

        attachment.setUploadDone(cursor.getInt(cursor.getColumnIndex("upload_done")) != 0);

        attachment.setDownloadDone(cursor.getInt(cursor.getColumnIndex("download_done")) != 0);

        attachment.setS3TransferId(cursor.getInt(cursor.getColumnIndex("s3_transfer_id")));

        // Se hizo el upload y el download pero no existe el archivo
        if (attachment.isDownloadDone() && attachment.isUploadDone() &&
                (attachment.getLocalUri() == null ||
                        !UriUtils.doesFileExist(null, attachment.getLocalUri()))) {
            // Reached when the row says both transfers finished but the file is missing. Clearing
            // the download flag and transfer id marks the file as not downloaded, and
            // saveS3TransferDetails writes this to every row with the same S3 key. This runs
            // before comments and doodle are read.
            attachment.setDownloadDone(false);
            attachment.setS3TransferId(0);
            saveS3TransferDetails(attachment);
        }

        attachment.setComments(cursor.getString(cursor.getColumnIndex("comments")));
        // The doodle is stored as a Base64 string and decoded into the attachment's existing
        // doodle object.
        attachment.getDoodle().readBase64(cursor.getString(cursor.getColumnIndex("doodle")));
    }

    /**
     * When the attachment has an id, _id is included so that the insert in
     * saveAttachmentForProjectEntry conflicts and becomes an update. The transfer flags are left
     * out then, so saved rows keep the values set by saveS3TransferDetails; only new rows get
     * their first flags here. local_uri and doodle are put only when present, so an update never
     * clears them.
     */
    private ContentValues getValuesForSavingAttachment(Attachment attachment) {
        ContentValues values = new ContentValues();
        if (attachment.getId() > 0) {
            values.put("_id", attachment.getId());
        } else {
            values.put("upload_done", attachment.isUploadDone() ? 1 : 0);
            values.put("download_done", attachment.isDownloadDone() ? 1 : 0);
        }

        if (attachment.getLocalUri() != null) {
            values.put("local_uri", attachment.getLocalUri().toString());
        }

        values.put("s3_key", attachment.getS3Key());
        values.put("name", attachment.getName());
        values.put("comments", attachment.getComments());

        if (attachment.getDoodle() != null) {
            values.put("doodle", attachment.getDoodle().toBase64());
        }

        return values;
    }

    private void deleteAttachment(Attachment attachment) {

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        String[] selectionArgs = {String.valueOf(attachment.getId())};
        db.delete(getName(),
                "_id =? ",
                selectionArgs);
    }

    /**
     * Reloads a saved attachment from its row by id and overwrites its fields in place. An unsaved
     * attachment (id 0) or a missing row leaves it unchanged, and errors are only printed. The
     * read may also reset and save the transfer state, as in adaptAttachmentToCursor.
     */
    public void syncAttachment(Attachment attachment) {
        if (attachment.getId() == 0) {
            return;
        }

        try {
            SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
            String[] selectionArgs = {String.valueOf(attachment.getId())};
            Cursor cursor = db.query(getName(),
                    getModelProjection(),
                    "_id =? ",
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor.moveToNext()) {
                adaptAttachmentToCursor(attachment, cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveAttachmentsForProjectEntry(ProjectEntry projectEntry) {
        // Snapshot of the stored rows, taken before any write, so rows inserted below are never
        // checked for deletion.
        Attachment[] attachmentArray = getAttachmentsForProjectEntry(projectEntry);

        Attachment[] newAttachments = projectEntry.getAttachments();

        if (newAttachments == null) {
            newAttachments = new Attachment[0];
        }

        for (Attachment newAttachment : newAttachments) {
            // An unsaved attachment whose S3 key matches a stored row takes that row's id, so
            // saving updates the row instead of adding a duplicate. Example: stored rows 4 (key a)
            // and 5 (key b), and a list with an unsaved attachment keyed a plus one with no key.
            // The first becomes id 4 and is updated, the second is inserted, and row 5 is deleted
            // below.
            if (newAttachment.getId() == 0) {
                for (Attachment attachmentInDb : attachmentArray) {
                    if (newAttachment.getS3Key() != null &&
                            newAttachment.getS3Key().equals(attachmentInDb.getS3Key())) {
                        newAttachment.setId(attachmentInDb.getId());
                        break;
                    }
                }
            }

            saveAttachmentForProjectEntry(projectEntry, newAttachment);
        }

        // Any stored row that no list attachment matches by id or S3 key is deleted; a null or
        // empty list deletes all of the entry's rows.
        for (Attachment attachmentInDb : attachmentArray) {
            boolean found = false;
            for (Attachment newAttachment : newAttachments) {
                if (newAttachment.getId() == attachmentInDb.getId() ||
                        (newAttachment.getS3Key() != null &&
                                newAttachment.getS3Key().equals(attachmentInDb.getS3Key()))) {
                    found = true;
                }
            }

            if (!found) {
                deleteAttachment(attachmentInDb);
            }
        }
    }

    /**
     * Insert with CONFLICT_IGNORE returns -1 when a row with this _id already exists, and that
     * triggers the update by id. The id of a newly inserted row is not copied back into the
     * attachment.
     */
    public void saveAttachmentForProjectEntry(ProjectEntry projectEntry, Attachment attachment) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        ContentValues values = getValuesForSavingAttachment(attachment);
        values.put("project_entry_id", projectEntry.getId());

        long id = db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (id == -1) {
            String[] selectionArgs = {String.valueOf(attachment.getId())};
            db.update(getName(),
                    values,
                    "_id =? ",
                    selectionArgs);
        }
    }

    /**
     * Returns the entry's attachments in query order. An entry with no rows gives an empty array,
     * and so does any error, which is only printed.
     */
    public Attachment[] getAttachmentsForProjectEntry(ProjectEntry projectEntry) {

        try {
            SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

            String[] selectionArgs = {String.valueOf(projectEntry.getId())};

            Cursor cursor = db.query(getName(),
                    getModelProjection(),
                    "project_entry_id =? ",
                    selectionArgs,
                    null,
                    null,
                    null);

            List<Attachment> attachments = new ArrayList<>();

            while (cursor.moveToNext()) {
                attachments.add(makeAttachmentFromCursor(cursor));
            }
            cursor.close();

            return attachments.toArray(new Attachment[attachments.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Attachment[0];
    }

    /**
     * Writes both transfer flags, the transfer id and, when set, the local URI to every row with
     * this S3 key in any project entry.
     */
    public void saveS3TransferDetails(Attachment attachment) {
        String[] selectionArgs = {attachment.getS3Key()};
        ContentValues values = new ContentValues();

        values.put("download_done", attachment.isDownloadDone() ? 1 : 0);
        values.put("upload_done", attachment.isUploadDone() ? 1 : 0);
        values.put("s3_transfer_id", attachment.getS3TransferId());
        if (attachment.getLocalUri() != null) {
            values.put("local_uri", attachment.getLocalUri().toString());
        }
        Bitacora.dbHelper.getDatabase().update(getName(),
                values,
                "s3_key =? ",
                selectionArgs);
    }

    /**
     * Acts only when the download had finished: it clears the upload flag and transfer id in the
     * rows with this key and in the object. Otherwise nothing changes.
     */
    public void foundDeletedS3Key(Attachment attachment) {
        if (attachment.isDownloadDone()) {
            String[] selectionArgs = {attachment.getS3Key()};
            ContentValues values = new ContentValues();

            values.put("upload_done", 0);
            values.put("s3_transfer_id", 0);
            Bitacora.dbHelper.getDatabase().update(getName(),
                    values,
                    "s3_key =? ",
                    selectionArgs);

            attachment.setUploadDone(false);
            attachment.setS3TransferId(0);
        }
    }

    /**
     * Copies local URI, S3 key, transfer id and both flags from a stored row into the attachment.
     * With byLocalUri, the attachment must be unsaved and have a local URI, and the first row with
     * the same local_uri is used. Without it, the attachment must be saved, and its own row is
     * used. Errors are printed, and the cursor is closed in every case.
     */
    public void syncS3TransferDetails(Attachment attachment, boolean byLocalUri) {
        if (byLocalUri && (attachment.getLocalUri() == null || attachment.getId() > 0)) {
            return;
        }

        if (!byLocalUri && attachment.getId() == 0) {
            return;
        }

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

        if (db != null) {
            Cursor cursor = null;

            try {
                String whereAttachment;
                String[] selectionArgs;

                if (byLocalUri) {
                    whereAttachment = "local_uri =? ";
                    selectionArgs = new String[]{attachment.getLocalUri().toString()};
                } else {
                    whereAttachment = "_id =? ";
                    selectionArgs = new String[]{String.valueOf(attachment.getId())};
                }

                cursor = db.query(new AttachmentTable().getName(),
                        getModelProjection(),
                        whereAttachment,
                        selectionArgs,
                        null,
                        null,
                        null,
                        null);

                while (cursor.moveToNext()) {
                    Attachment attachmentInDb = makeAttachmentFromCursor(cursor);
                    // On local uri, we not need update ourselve match
                    if (byLocalUri && attachmentInDb.getId() == attachment.getId()) {
                        continue;
                    }
                    attachment.setLocalUri(attachmentInDb.getLocalUri());
                    attachment.setS3Key(attachmentInDb.getS3Key());
                    attachment.setS3TransferId(attachmentInDb.getS3TransferId());
                    attachment.setUploadDone(attachmentInDb.isUploadDone());
                    attachment.setDownloadDone(attachmentInDb.isDownloadDone());
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
