/*
 * Handles incoming push messages on an AsyncTask background thread, and acts only while SyncUtils
 * reports a good session. A message is ignored unless its sender matches one of the user's
 * organizations. If the app has not been used within a week, every topic subscription is dropped.
 * Otherwise the JSON payload is parsed, and messages from the current session are skipped. Then
 * either one entry is deleted or saved locally and the affected project ids are broadcast, or a
 * full SyncService run starts when the payload asks for it or handling fails.
 */
package com.minelix.bitacora.gcm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryFactory;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.sync.SyncUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GcmListenerService extends InstanceIDListenerService {

    public static final String GCM_SYNC_REPORT = "com.minelix.bitacora.sync.gcm";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map data = message.getData();
        onMessage(from, data);
    }

    private void onMessage(final String from, final Map data) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (SyncUtils.isSessionGood()) {
                    if (!approveSender(from))
                        return null;
                    if (!confirmAppUsage()) {
                        unsubscribe();
                        return null;
                    }
                    String message = data.get("message").toString();
                    boolean performSync = false;
                    try {
                        JSONObject json = new JSONObject(message);
                        long sessionId = json.getLong("session_id");
                        if (sessionId == Bitacora.session.getId())
                            return null;
                        // a failure while storing the entry falls back to a full sync
                        performSync = true;
                        // When the payload has "perform_sync", no entry is touched and performSync
                        // stays true, so a full sync runs.
                        if (!json.has("perform_sync")) {
                            long[] projectIds;
                            JSONObject jsonEntry = json.getJSONObject("entry");
                            if (jsonEntry.has("deleted")) {
                                // The payload id is matched against the entry's remote_id column,
                                // not the local _id. The project ids are read before delete() so
                                // the broadcast can still name the projects the entry was in.
                                ProjectEntry entry = new ProjectEntryTable().getProjectEntry(jsonEntry.getLong("id"), "remote_id");
                                projectIds = getEntryProjectIds(entry);
                                entry.delete();
                                performSync = false;
                            } else {
                                ProjectEntry entry = ProjectEntryFactory.make(jsonEntry, true);
                                new ProjectEntryTable().saveEntry(entry);
                                // performSync is cleared right after the save, so a failure later
                                // in getEntryProjectIds or reportUpdate no longer triggers a full
                                // sync.
                                performSync = false;
                                projectIds = getEntryProjectIds(entry);
                            }
                            reportUpdate(projectIds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (performSync) {
                        SyncService.run(GcmListenerService.this);
                    }
                }
                return null;
            }
        }.execute();
    }

    private boolean approveSender(String from) {
        List<Organization> organizations = new OrgsTable().getUserOrganizations(Bitacora.session.getUserId(), false);
        boolean approved = false;
        // Topic messages come from "/topics/<name>". The first 8 characters are stripped and the
        // rest is parsed as an organization remote id, so "/topics/42" gives 42. A name that is
        // not numeric makes parseLong throw.
        long orgId = Long.parseLong(from.substring(8, from.length()));
        for (Organization organization : organizations) {
            if (organization.getRemoteId() == orgId) {
                approved = true;
                break;
            }
        }
        return approved;
    }

    private boolean confirmAppUsage() {
        SharedPreferences usage = getSharedPreferences("app_usage", MODE_PRIVATE);
        long lastUse = usage.getLong("last_use", 0);
        long sinceLastUse = System.currentTimeMillis() - lastUse;
        // Seven days in milliseconds is 604,800,000, which fits in int. When no "last_use" is
        // stored, the default 0 makes the elapsed time huge, so the check fails and the caller
        // unsubscribes.
        return sinceLastUse < 1000 * 60 * 60 * 24 * 7;
    }

    private void unsubscribe() {
        // Passing null makes RegistrationIntentService use an empty topic list, so every stored
        // topic is unsubscribed.
        RegistrationIntentService.run(this, null);
    }

    /**
     * Unboxes the entry's current project list into the long[] form used by the broadcast extra.
     */
    private long[] getEntryProjectIds(ProjectEntry entry) {
        List<Long> projectIds = entry.getCurrentProjects();
        long[] ids = new long[projectIds.size()];
        int i = 0;
        for (Long id : projectIds) {
            ids[i] = id;
            i++;
        }
        return ids;
    }

    /**
     * Local broadcast within the app. The "gcm" flag marks updates that came from a push rather
     * than from a regular sync.
     */
    private void reportUpdate(long[] projectIds) {
        Intent intent = new Intent(GCM_SYNC_REPORT);
        intent.putExtra("project_ids", projectIds);
        intent.putExtra("gcm", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
