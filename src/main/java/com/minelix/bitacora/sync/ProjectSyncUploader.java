/*
 * Uploads the current user's pending entry changes for each of their organizations, one
 * organization after another, on a dedicated thread with its own Looper.
 * uploadForOrganizationAtIndex collects an organization's pending entries and hands them to a
 * ProjectEntryUploader, whose didFinish moves on to the next index. After the last organization,
 * the listener is called and the Looper quits, which ends the thread.
 */
package com.minelix.bitacora.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;

import java.util.ArrayList;
import java.util.List;

public class ProjectSyncUploader {
    public interface Listener {
        void projectLogSyncUploaderDone();
    }

    Context context;
    List<Organization> organizations;
    Listener listener;

    public ProjectSyncUploader(Context context, long userId) {
        this.context = context;
        organizations = new OrgsTable().getUserOrganizations(userId, false);
    }

    public void sync(Listener listener) {
        this.listener = listener;
        // The chain starts from a Handler on this thread, so each ProjectEntryUploader is built
        // here. Its handler then delivers S3 transfer callbacks back to this thread. Looper.loop
        // keeps the thread alive until quit is called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        uploadForOrganizationAtIndex(0);
                    }
                });

                Looper.loop();
            }
        }).start();
    }

    private void uploadForOrganizationAtIndex(int index) {
        if (index == organizations.size()) {
            // The listener runs on the worker thread, not on the thread that called sync.
            listener.projectLogSyncUploaderDone();

            Looper looper = Looper.myLooper();
            if (looper != null) {
                looper.quit();
            }
        } else {
            final Organization organization = organizations.get(index);
            List<Project> projects = getProjects(organization.getRemoteId());
            // A pro status of 1 does two things: entries whose attachments still need uploading
            // are marked for an update, and the uploader is allowed to upload attachments.
            if (organization.getProStatus() == 1) {
                new ProjectEntryTable().markRequestUpdateToServerIfAttachmentRequiresUpload(projects);
            }

            // Entries that failed before are included, so they are tried again on each sync.
            List<ProjectEntry> entries = getEntries(true, projects);

            if (entries.size() == 0) {
                // With nothing to send, the next organization starts immediately and no uploader
                // is created.
                uploadForOrganizationAtIndex(index + 1);
            } else {
                ProjectEntryUploader uploader;
                uploader = new ProjectEntryUploader(context, entries, organization.getRemoteId(), organization.getProStatus() == 1, new ProjectEntryUploader.Listener() {
                    @Override
                    public void didFinish() {
                        uploadForOrganizationAtIndex(index + 1);
                    }
                });

                uploader.upload();
            }
        }
    }

    private List<Project> getProjects(long organizationRemoteId) {
        return new ProjectTable().getProjectsForOrganization(organizationRemoteId);
    }

    /**
     * Returns an empty list when there is no database or no projects. Selected rows must request
     * an update to the server. Passing false also leaves out entries flagged as failed.
     * getFullEntryQuery combines this condition with the list of projects.
     */
    public List<ProjectEntry> getEntries(boolean includeEntriesWhichFailedToUpload, List<Project> projects) {
        List<ProjectEntry> entries = new ArrayList<ProjectEntry>();
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        if (database != null && projects.size() > 0) {
            ProjectEntryTable table = new ProjectEntryTable();
            SqlQuery query = new SqlQuery();
            query.query = "e.request_update_to_server =? ";
            query.args = new ArrayList<String>();
            query.args.add("1");

            // only sync entries last edited by the current user
            query.query = query.query + " AND e.last_edit_author_id =? ";
            query.args.add(String.valueOf(Bitacora.session.getUserId()));

            if (!includeEntriesWhichFailedToUpload) {
                query.query = query.query + " AND e.update_failed =? ";
                query.args.add("0");
            }

            query = table.getFullEntryQuery(projects, query);
            Cursor cursor = database.rawQuery(query.query, query.args.toArray(new String[query.args.size()]));
            while (cursor.moveToNext()) {
                ProjectEntry entry = table.getEntryFromCursor(cursor);
                entries.add(entry);
            }

            cursor.close();
        }

        return entries;
    }
}
