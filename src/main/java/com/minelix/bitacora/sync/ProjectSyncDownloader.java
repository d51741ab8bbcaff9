/*
 * Pulls server-side changes to one project's entries into the local database, one page at a time.
 * sync calls the project's sync_entries endpoint, saves the returned entries and detaches archived
 * ones. It calls itself again while the server keeps returning a new page token. The page token
 * and the server's sync time are kept in per-project SharedPreferences. An interrupted paging run
 * therefore resumes from its saved token, and the next run asks only for changes after the saved
 * time.
 */
package com.minelix.bitacora.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryFactory;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.request.RequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectSyncDownloader {
    public interface Listener {
        void projectLogSyncDownloaderDone(Project project, boolean ranSync);
    }
    Project project;
    Context context;

    /**
     * Both values are stored in a preferences file named after the project's remote id.
     * lastSyncTime is a count of seconds, possibly with a fractional part, and defaults to "0".
     */
    String nextPageToken;
    String lastSyncTime;
    /**
     * start_updated_at is sent only on this instance's first request; later page requests rely on
     * the page token alone.
     */
    boolean isFirstQuery;

    public ProjectSyncDownloader(Context context, Project project) {
        this.context = context;
        this.project = project;
        loadParams();
    }

    private void loadParams() {
        SharedPreferences preferences = getSharedPreferences();
        isFirstQuery = true;
        nextPageToken = preferences.getString("next_page_token", null);
        lastSyncTime = preferences.getString("last_sync_time", "0");
    }

    private void saveParams() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("next_page_token", nextPageToken);
        editor.putString("last_sync_time", lastSyncTime);
        editor.apply();
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("sync_" + project.getRemoteId(), Context.MODE_PRIVATE);
    }

    /**
     * Builds a flat list of alternating names and values. For example, a first call with a saved
     * token t gives [next_page_token, t, start_updated_at, 0].
     */
    private List<String> getParameters() {
        List<String> params = new ArrayList<String>();
        if (nextPageToken != null) {
            params.add("next_page_token");
            params.add(nextPageToken);
        }

        if (isFirstQuery) {
            isFirstQuery = false;
            params.add("start_updated_at");
            params.add(lastSyncTime);
        }
        return params;
    }

    public void sync(Listener listener) {
        // Sync is skipped in three cases: the project is not on the server, no entry has been
        // updated since the last sync time and no page is pending, or sync conditions are not met.
        if (project.getRemoteId() == 0
                || (project.getLastEntryUpdatedAt() < getLastSyncTimeMillis() && nextPageToken == null)
                || !SyncUtils.isReadyForSync(context)) {
            listener.projectLogSyncDownloaderDone(project, false);
        } else {
            RequestSender requestSender = new RequestSender(false);
            requestSender.get("projects/" + project.getRemoteId() + "/sync_entries", getParameters(), new RequestSender.Listener() {
                @Override
                public void requestSenderFinished(JSONObject object, int statusCode) {
                    // A non-200 response ends the run but still reports ranSync as true.
                    boolean done = true;
                    if (statusCode == 200) {
                        findNextSyncParams(object);
                        saveEntriesFromResponse(object);

                        // keep fetching while the server returns another page
                        if (nextPageToken != null) {
                            sync(listener);
                            done = false;
                        }
                    }

                    if (done) {
                        listener.projectLogSyncDownloaderDone(project, true);
                    }
                }
            });
        }
    }

    /**
     * Converts lastSyncTime from seconds to milliseconds, padding or cutting the fraction to three
     * digits. "12" gives 12000, "12.5" gives 12500 and "12.34567" gives 12345. A value with more
     * than one dot yields 0.
     */
    private long getLastSyncTimeMillis() {
        String [] vals = lastSyncTime.split("\\.");
        if (vals.length == 1) {
            return Long.parseLong(vals[0]) * 1000;
        } else if (vals.length == 2) {
            String ms = vals[1];
            while (ms.length() < 3) {
                ms = ms + "0";
            }

            ms = ms.substring(0, 3);
            return Long.parseLong(vals[0]) * 1000 + Long.parseLong(ms);
        } else {
            return 0;
        }
    }

    private void saveEntriesFromResponse(JSONObject object) {
        saveEntries(object);
        saveArchivedEntries(object);
    }

    private void saveEntries(JSONObject object) {
        JSONArray entriesJson = object.optJSONArray("entries");
        if (entriesJson != null) {
            int i = 0;
            int count = entriesJson.length();
            while (i < count) {
                // Each entry is handled on its own, so one that fails to parse or save does not
                // stop the rest.
                try {
                    ProjectEntry entry = ProjectEntryFactory.make(entriesJson.getJSONObject(i), true);
                    if (entry != null) {
                        new ProjectEntryTable().saveEntry(entry);
                    }
                 } catch (Exception e) {

                }
                i++;
            }
        }
    }

    private void saveArchivedEntries(JSONObject object) {
        JSONArray entriesJson = object.optJSONArray("archived_entries");
        if (entriesJson != null) {
            int i = 0;
            int count = entriesJson.length();
            while (i < count) {
                try {
                    // archived_entries holds remote ids. Each matching local entry is detached
                    // from this project, and progress logs also run their deletion check. An error
                    // on one id is swallowed and the loop moves on.
                    long entryId = entriesJson.getLong(i);
                    ProjectEntry deletedEntry = new ProjectEntryTable().getProjectEntry(entryId, "remote_id");
                    deletedEntry.deleteProjectRelation(project.getId());

                    if (deletedEntry instanceof Progresslog) {
                        Progresslog log = (Progresslog) deletedEntry;
                        log.checkWasDeleted();
                    }
                } catch (Exception e) {

                }
                i++;
            }
        }
    }

    private void findNextSyncParams(JSONObject object) {
        try {
            // a repeated next_page_token ends the pagination
            String newNextPageToken = object.getString("next_page_token");
            if (!newNextPageToken.equals(nextPageToken)) {
                nextPageToken = newNextPageToken;
            } else {
                nextPageToken = null;
            }
        } catch (Exception e) {
            // A response without a token also ends the paging.
            nextPageToken = null;
        }

        try {
            // sync_time replaces the stored value only when the response has one.
            lastSyncTime = object.getString("sync_time");
        } catch (JSONException e) {

        }
        // Saved before the page's entries are written, so the stored token and time already
        // reflect this page.
        saveParams();
    }
}
