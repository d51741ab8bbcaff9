/*
 * Pushes a queue of locally changed project entries to the server one at a time, and uploads each
 * entry's attachments to S3 before the entry itself. The work moves through callbacks. uploadEntry
 * sends a deletion straight away; otherwise it goes through uploadAttachments,
 * uploadNextAttachment and uploadAttachment. When those finish, attachmentsDone calls uploadEntry
 * again with attachment checks off. Outcomes end in uploadEntryDone, which removes the head of the
 * shared list and then either starts the next entry or calls the listener. The entry being worked
 * on is the list's first element, so only one entry is in flight at a time.
 */
package com.minelix.bitacora.sync;

import android.content.Context;
import android.os.Handler;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryFactory;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.attachment.S3Helper;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.util.UriUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectEntryUploader {
    public interface Listener {
        void didFinish();
    }

    /**
     * This is the caller's list itself, not a copy. Entries are removed from the front as each one
     * finishes, so the list is empty by the time didFinish fires.
     */
    List<ProjectEntry> projectEntries;
    Context context;
    Listener listener;
    TransferUtility transferUtility;
    boolean allowUploadingAttachments;
    /**
     * Bound to the Looper of the thread that constructs the uploader. S3 transfer state callbacks
     * are re-posted through it, so the upload chain continues on that thread.
     */
    Handler handler = new Handler();
    /**
     * Holds the organization's S3 credentials. It is null when the organization has none, and then
     * transferUtility also stays null.
     */
    JSONObject s3Token;

    public ProjectEntryUploader(Context context, List<ProjectEntry> projectEntries, long remoteOrganizationId, boolean allowUploadingAttachments, Listener listener) {
        this.context = context;
        this.projectEntries = projectEntries;
        this.listener = listener;
        s3Token = new OrgsTable().getS3Token(remoteOrganizationId);
        if (s3Token != null) {
            transferUtility = Bitacora.s3Helper.getTransferUtility(s3Token);
        }

        // Attachment uploads need both the caller's permission and a TransferUtility. Without
        // either, every attachment is passed over and only the entry JSON is posted.
        this.allowUploadingAttachments = allowUploadingAttachments && transferUtility != null;
    }

    /**
     * Expects at least one entry, because it reads the first element directly.
     */
    public void upload() {
        uploadEntry(projectEntries.get(0), true);
    }
    /**
     * checkAttachments is true on the first pass. attachmentsDone calls back with false once the
     * attachments are handled, so the entry JSON is posted only after them.
     */
    private void uploadEntry(ProjectEntry entry, boolean checkAttachments) {
        entry.loadTags();

        if (!SyncUtils.isReadyForSync(context)) {
            // When sync conditions are not met, the entry is dropped from this run without being
            // flagged as failed, so it stays pending for a later sync.
            uploadEntryDone(false, false);
        } else if (entry.getRequestDelete()) {
            // A remote id of 0 means the server never had this entry, so the deletion only needs
            // to be marked as done locally.
            if (entry.getRemoteId() == 0) {
                new ProjectEntryTable().markEntryAsUploaded(entry.getId());
                uploadEntryDone(true, false);
            } else {
                JSONObject params = new JSONObject();
                try {
                    params.put("id", entry.getRemoteId());
                    params.put("delete", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                RequestSender requestSender = new RequestSender(false);
                requestSender.post(entry.getPostEndpoint(), params, new RequestSender.Listener() {
                    @Override
                    public void requestSenderFinished(JSONObject object, int statusCode) {
                        if (statusCode == 200) {
                            new ProjectEntryTable().markEntryAsUploaded(entry.getId());
                        }

                        // These flags never get the entry flagged as failed. A 200 gives (false,
                        // false), and any other status gives success true, so in every case the
                        // entry is simply removed from the queue.
                        boolean doesNotExist = statusCode != 200;
                        boolean doRetry = statusCode != 200 && statusCode != -1;
                        uploadEntryDone(doesNotExist, doRetry);
                    }
                });
            }
        } else {
            if (checkAttachments) {
                uploadAttachments(entry);
            } else {
                try {
                    JSONObject json = entry.toJSON();
                    RequestSender requestSender = new RequestSender(false);
                    requestSender.post(entry.getPostEndpoint(), json, new RequestSender.Listener() {
                        @Override
                        public void requestSenderFinished(JSONObject response, int statusCode) {
                            if (statusCode == 200) {
                                try {
                                    new ProjectEntryTable().markEntryAsUploaded(entry.getId());
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }

                                // The server's copy replaces the local row. When the local entry
                                // has an id, that id and its extension id are kept so the save
                                // targets the existing row. Any parse or save error here is
                                // ignored, because the upload has already succeeded.
                                try {
                                    ProjectEntry responseEntry = ProjectEntryFactory.make(response, false);
                                    if (responseEntry != null) {
                                        if (entry.getId() != 0) {
                                            responseEntry.setId(entry.getId());
                                            responseEntry.setExtensionId(entry.getExtensionId());
                                        }
                                        responseEntry.updateProjectIdFromEntry(entry);
                                        responseEntry.updateRemoteProjectId(response.getJSONObject("extension")); // saves the extension info from the response
                                        new ProjectEntryTable().saveEntry(responseEntry);
                                    }
                                } catch (Exception e) {}

                                uploadEntryDone(true, false);
                            } else {
                                // A status of -1 moves on without flagging the entry; any other
                                // non-200 status flags it as failed.
                                uploadEntryDone(false, statusCode != -1);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    // A failure while building or sending the JSON flags the entry as failed.
                    uploadEntryDone(false, true);
                }
            }
        }
    }

    private void uploadAttachments(ProjectEntry entry) {
        entry.loadAttachments();
        // Copied into an ArrayList so the chain can look attachments up by position.
        List<Attachment> attachments = new ArrayList<Attachment>(Arrays.asList(entry.getAttachments()));

        if (allowUploadingAttachments) {
            // Runs before any upload. Attachments whose S3 object already exists are then skipped,
            // and those whose object has vanished are reported to the attachment table.
            verifyExistenceOfUploadedAttachments(attachments);
        }

        uploadNextAttachment(entry, attachments, null);
    }

    /**
     * Makes one S3 existence check per attachment and brings the local upload flag in line with
     * the result.
     */
    private void verifyExistenceOfUploadedAttachments(List<Attachment> attachments) {
        int i = attachments.size() - 1;
        while (i >= 0) {
            Attachment a = attachments.get(i);
            boolean resourceExists = Bitacora.s3Helper.doesResourceExist(s3Token, a.getS3Key());
            // Marked as uploaded locally but missing in S3: the attachment table is told that the
            // key was deleted.
            if (a.isUploadDone() && !resourceExists) {
                new AttachmentTable().foundDeletedS3Key(a);
            }
            if (!a.isUploadDone() && resourceExists) {
                // file exists but wasn't marked as uploaded
                a.setS3TransferId(0);
                a.setUploadDone(true);
                new AttachmentTable().saveS3TransferDetails(a);
            }
            i--;
        }
    }

    /**
     * Moves past attachment a, or starts at the first one when a is null. The position comes from
     * indexOf, so it relies on the list's equality check for a. For example, with three
     * attachments and a at index 2, index becomes 3, next stays null and the chain reports
     * success.
     */
    private void uploadNextAttachment(ProjectEntry entry, List <Attachment> attachments, Attachment a) {
        if (attachments.size() > 0) {
            Attachment next = null;
            if (a == null) {
                next = attachments.get(0);
            } else {
                int index = attachments.indexOf(a) + 1;

                if (index < attachments.size()) {
                    next = attachments.get(index);
                }
            }

            if (next == null) {
                attachmentsDone(entry, true, false);
            } else {
                uploadAttachment(entry, attachments, next);
            }
        } else {
            attachmentsDone(entry, true, false);
        }
    }

    private void uploadAttachment(ProjectEntry entry, List <Attachment> attachments, final Attachment a) {
        // Attachments that are already uploaded are passed over without touching S3. When uploads
        // are not allowed, every attachment is passed over the same way.
        if (a.isUploadDone() || !allowUploadingAttachments) {
            uploadNextAttachment(entry, attachments, a);
        } else {
            Bitacora.v("Uploading attachment " + a);

            // A stored transfer id means an earlier run already began this upload.
            if (a.getS3TransferId() > 0) {
                TransferObserver existing = transferUtility.getTransferById(a.getS3TransferId());

                if (existing != null) {
                    Bitacora.v("Attachment had a transfer already " + existing.getId() + " " + existing.getState());

                    // A paused transfer is resumed and keeps its id. The code below then skips
                    // starting a new upload and attaches the listener to the resumed transfer.
                    if (existing.getState() == TransferState.PAUSED || existing.getState() == TransferState.PENDING_PAUSE) {
                        transferUtility.resume(a.getS3TransferId());
                    } else {
                        // In any other state the old transfer is no longer used and its id is
                        // cleared. A completed transfer counts as uploaded; other states lead to a
                        // fresh upload below.
                        a.setS3TransferId(0);

                        if (existing.getState() == TransferState.COMPLETED) {
                            a.setUploadDone(true);
                        }

                        new AttachmentTable().saveS3TransferDetails(a);
                    }
                } else {
                    // The transfer record is gone, so the id is dropped and a fresh upload starts.
                    a.setS3TransferId(0);
                }

            }

            if (a.isUploadDone()) {
                uploadNextAttachment(entry, attachments, a);
            } else {
                // The new transfer id is saved at once so that a later run can find and resume
                // this transfer.
                if (a.getS3TransferId() == 0) {
                    try {
                        String filePath = UriUtils.getPath(context, a.getLocalUri());

                        if (filePath != null) {
                            Bitacora.v("Starting a new upload " + a.getS3Key());
                            TransferObserver observer = transferUtility.upload(
                                    S3Helper.BUCKET,
                                    a.getS3Key(),
                                    new File(filePath));

                            a.setS3TransferId(observer.getId());
                            new AttachmentTable().saveS3TransferDetails(a);
                        } else {
                            // file no longer exists
                            attachmentsDone(entry, false, true);
                            return;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        attachmentsDone(entry, false, true);
                        return;
                    }
                }

                // The observer is fetched again by id, so the resumed case and the newly started
                // case share one listener setup. If no observer is found, no listener is set.
                TransferObserver observer = transferUtility.getTransferById(a.getS3TransferId());

                if (observer != null) {
                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            Bitacora.v("Transfer state changed " + state + " for attachment " + a);

                            // State changes are handed to the uploader's handler, so the database
                            // writes and the next step of the chain run on the handler's thread.
                            handler.post(() -> {
                                FirebaseCrashlytics.getInstance().setCustomKey("attachment_transfer_state", state.toString());

                                // Only COMPLETED, PAUSED, CANCELED and FAILED lead to action;
                                // other states are ignored until a later change. The listener is
                                // cleared first, so a later state change on this transfer does not
                                // advance the chain a second time.
                                if (state == TransferState.COMPLETED) {
                                    observer.setTransferListener(null);
                                    a.setUploadDone(true);
                                    new AttachmentTable().saveS3TransferDetails(a);
                                    uploadNextAttachment(entry, attachments, a);
                                } else if (state == TransferState.PAUSED || state == TransferState.CANCELED || state == TransferState.FAILED) {
                                    observer.setTransferListener(null);

                                    // the entry is only marked as failed when the transfer itself failed
                                    if (state != TransferState.FAILED) {
                                        attachmentsDone(entry, false, false);
                                    } else {
                                        attachmentsDone(entry, false, true);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                            Bitacora.v("Upload progress " + bytesCurrent + " / " + bytesTotal);
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            // Errors are only recorded here; the chain moves on solely through
                            // onStateChanged.
                            FirebaseCrashlytics.getInstance().setCustomKey("attachment_id_error", id);
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    });
                }
            }
        }
    }

    /**
     * On success the entry goes on to be posted. Otherwise the entry is dropped from this run, and
     * fail decides whether it is flagged as failed.
     */
    private void attachmentsDone(ProjectEntry entry, boolean success, boolean fail) {
        Bitacora.v("Attachments done uploading with success=" + success);

        if (success) {
            uploadEntry(entry, false);
        } else {
            uploadEntryDone(false, fail);
        }
    }

    private void uploadEntryDone(boolean success, boolean fail) {
        // The entry being finished is the head of the list, because entries are processed strictly
        // one after another.
        ProjectEntry entry = projectEntries.get(0);
        // Only an unsuccessful result with fail set is saved with the failed flag on. A skip with
        // fail false leaves the stored entry as it was.
        if (!success && fail) {
            entry.setUpdateFailed(true);
            try {
                new ProjectEntryTable().saveEntry(entry);
            } catch (DbHelper.DbException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

        // Removing the head here is what moves the queue on to the next entry.
        projectEntries.remove(0);
        if (projectEntries.size() > 0) {
            uploadEntry(projectEntries.get(0), true);
        } else {
            listener.didFinish();
        }
    }
}
