/*
 * Runs a full background sync as a chain of stages (organization headers, access, users, upload,
 * then project entry download), one at a time on the job's worker thread. onHandleWork reads which
 * stages to run from intent extras. update() then loops, starting the first pending stage and
 * waiting on this service's monitor until that stage's callback clears its flag and calls
 * notify(). The stage flags, userId and the download queue are shared between that loop and the
 * callbacks, and every flag change happens while the monitor is held. Progress goes out as local
 * broadcasts, and a ping broadcast is answered with "pong" while the loop runs.
 */
package com.minelix.bitacora.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.access.AccessSyncer;
import com.minelix.bitacora.gcm.GcmTaskService;
import com.minelix.bitacora.gcm.RegistrationIntentService;
import com.minelix.bitacora.organization.HeaderSyncer;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.user.UsersSyncer;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncService extends JobIntentService {

    /**
     * Action of every progress broadcast; the extras are either "status" and "done", or
     * "project_id" for a downloaded project.
     */
    public static final String PROGRESS_REPORT_INTENT = "com.minelix.bitacora.sync.progress_report";
    public static final String PING_STATE_INTENT = "com.minelix.bitacora.sync.ping";

    /**
     * Tag of the one-off network task that is scheduled when the job starts without a usable
     * network.
     */
    public static final String TASK_TAG_SYNC = "Sync-No-Network";
    /**
     * Enqueues under job id 0 with an empty intent, so every should_* extra falls back to true and
     * all five stages run.
     */
    public static void run(Context context) {
        enqueueWork(context, SyncService.class, 0, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bitacora.v(SyncUtils.isReadyForSync(this) ? "Session is good, doing sync."
                : "Session is not good, proceeding.");
        // When the user has a session but the network check fails, a one-off task bound to
        // GcmTaskService is scheduled to run once connected, anywhere from 0 to 86400 seconds (24
        // * 60 * 60) later. The job still continues, but update() then returns at once because
        // isReadyForSync is false.
        if (!SyncUtils.isNetworkStateGood(this) && SyncUtils.isSessionGood()) {
            OneoffTask task = new OneoffTask.Builder()
                    .setService(GcmTaskService.class)
                    .setTag(TASK_TAG_SYNC).setExecutionWindow(0, 24 * 60 * 60L)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED).build();
            GcmNetworkManager.getInstance(this).schedule(task);
        }
        reportProgress("starting", false);
        // Registered before update() and removed right after it, so a PING_STATE_INTENT broadcast
        // gets a "pong" reply only while stages are running.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reportProgress("pong", false);
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(PING_STATE_INTENT));

        // Missing extras default to true, so callers opt out of stages rather than opt in.
        shouldFetchOrgs = intent.getBooleanExtra("should_fetch_orgs", true);
        shouldFetchAccess = intent.getBooleanExtra("should_fetch_access", true);
        shouldFetchUsers = intent.getBooleanExtra("should_fetch_users", true);
        shouldUpload = intent.getBooleanExtra("should_upload", true);
        shouldDownload = intent.getBooleanExtra("should_download", true);
        // Captured once; upload and download use this value even if the session's user changes
        // mid-run, while the organization callback reads the session again.
        userId = Bitacora.session.getUserId();
        update();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // The final report has an empty status and done=true, and it is sent whether or not every
        // stage finished.
        reportProgress("", true);
        Bitacora.v("Sync finished.");
    }

    /**
     * Pending-stage flags: true means the stage still has to run, and each stage's callback sets
     * its own flag to false.
     */
    boolean shouldFetchOrgs;
    boolean shouldFetchAccess;
    boolean shouldFetchUsers;
    boolean shouldUpload;
    boolean shouldDownload;
    long userId;

    /**
     * Stage order is fixed, and the first true flag in the chain is the one started. After
     * starting it, shouldWait copies the flag: a callback that already ran on this thread
     * (monitors are reentrant) has cleared it, so there is no wait. Otherwise wait() releases the
     * monitor, letting a callback on another thread take it, clear the flag and notify. Because
     * callbacks need this same monitor, a notify cannot arrive before the wait begins. The loop
     * stops once session or network fails or all flags are false, and any stages still pending are
     * skipped.
     */
    private void update() {
        do {
            synchronized (this) {
                if (SyncUtils.isReadyForSync(this)) {
                    boolean shouldWait = false;
                    if (shouldFetchOrgs) {
                        fetchOrganizations();
                        shouldWait = shouldFetchOrgs;
                    } else if (shouldFetchAccess) {
                        fetchAccess();
                        shouldWait = shouldFetchAccess;
                    } else if (shouldFetchUsers) {
                        fetchUsers();
                        shouldWait = shouldFetchUsers;
                    }else if (shouldUpload) {
                        upload();
                        shouldWait = shouldUpload;
                    } else if (shouldDownload) {
                        download();
                        shouldWait = shouldDownload;
                    }
                    if (shouldWait) {
                        try {
                            // On interrupt the flag is left as it was, and the loop condition
                            // decides whether a stage is started again.
                            this.wait();
                        } catch (InterruptedException ignored) {
                            /* just let it go and start next job */
                        }
                    }
                }
            }
        } while(SyncUtils.isReadyForSync(this)
                    && (shouldFetchOrgs || shouldFetchAccess || shouldFetchUsers || shouldUpload || shouldDownload));
    }

    private void fetchOrganizations() {
        // The status is not checked, so the stage counts as finished whatever the outcome. The
        // organization list is reread from the local table for the session's current user before
        // the selection and push registration are updated.
        new HeaderSyncer().sync(new HeaderSyncer.Listener() {
            @Override
            public void onSyncDone(HeaderSyncer syncer, int status) {
                synchronized (SyncService.this) {
                    List<Organization> orgs = new OrgsTable().getUserOrganizations(Bitacora.session.getUserId(), false);
                    checkSelectedOrg(orgs);
                    checkGCM(orgs);
                    shouldFetchOrgs = false;
                    SyncService.this.notify();
                }
            }
        });
    }

    /**
     * Re-registers for push messages with the remote ids of all given organizations, as strings,
     * but only while a session exists.
     */
    private void checkGCM(List<Organization> orgs) {
        if (SyncUtils.isSessionGood()) {
            ArrayList<String> orgsIds = new ArrayList<>();
            for (Organization org : orgs) {
                orgsIds.add(String.valueOf(org.getRemoteId()));
            }
            RegistrationIntentService.run(this, orgsIds);
        }
    }

    /**
     * Keeps the configured organization if it is in the list and otherwise picks the first one.
     * Example: a selection of 7 with orgs [3, 5] becomes 3, and with an empty list the selection
     * stays 7.
     */
    private void checkSelectedOrg(List<Organization> orgs) {
        long selectedOrgId = Bitacora.configuration.getOrganizationId();
        boolean matches = false;
        for (Organization org : orgs) {
            if (org.getRemoteId() == selectedOrgId) {
                matches = true;
                break;
            }
        }
        if (!matches && !orgs.isEmpty()) { // selected org no longer available
            Bitacora.configuration.setOrganizationId(orgs.get(0).getRemoteId()); // select first
        }
    }

    private void fetchAccess() {
        // Same pattern as fetchOrganizations: the flag is cleared and update() is woken under the
        // monitor, whatever the status.
        new AccessSyncer().sync(new AccessSyncer.Listener() {
            @Override
            public void onSyncDone(AccessSyncer syncer, int status) {
                synchronized (SyncService.this) {
                    shouldFetchAccess = false;
                    SyncService.this.notify();
                    reportProgress("access done", false);
                }
            }
        });
    }

    private void fetchUsers() {
        new UsersSyncer().sync(new UsersSyncer.Listener() {
            @Override
            public void onSyncDone(UsersSyncer syncer, int status) {
                synchronized (SyncService.this) {
                    shouldFetchUsers = false;
                    SyncService.this.notify();
                    reportProgress("users done", false);
                }
            }
        });
    }

    private void upload() {
        // The upload stage ends when the uploader's listener fires; the uploader gets the user id
        // captured at job start.
        new ProjectSyncUploader(this, userId).sync(new ProjectSyncUploader.Listener() {
            @Override
            public void projectLogSyncUploaderDone() {
                synchronized (SyncService.this) {
                    shouldUpload = false;
                    SyncService.this.notify();
                }
            }
        });
    }

    /**
     * Unlike the other stages, this one clears its own flag on the update() thread through
     * downloadEntriesDone, so update() sees the flag false and does not wait.
     */
    private void download() {
        setOrgsAndProjectsForDownload();
        downloadEntriesForAllProjects();
    }

    /**
     * Download queue: a map from organization remote id to that organization's remaining projects,
     * plus the organization ids in the order they are drained. Both are rebuilt on each download
     * stage.
     */
    Map<Long, List<Project>> projects;
    List<Long> organizationIds;
    private void setOrgsAndProjectsForDownload() {
        projects = new HashMap<>();
        organizationIds = new ArrayList<>();
        List<Organization> organizations = new OrgsTable().getUserOrganizations(userId, false);
        ProjectTable table = new ProjectTable();
        for (Organization organization : organizations) {
            organizationIds.add(organization.getRemoteId());
            projects.put(organization.getRemoteId(),
                    table.getProjectsForOrganization(organization.getRemoteId()));
        }
    }

    /**
     * Hands every queued project to a downloader in turn, then marks the stage done. The
     * per-project listener only reports progress, so the flag clears after the loop has passed
     * every project to its downloader, regardless of each download's result.
     */
    private void downloadEntriesForAllProjects() {
        Project project = pollNextProject();
        while (project != null) {
            downloadEntriesForProject(project);
            project = pollNextProject();
        }
        downloadEntriesDone();
    }

    /**
     * Pops the first project of the first organization, recursing to drop organizations whose
     * lists are empty. Example: with ids [1, 2], where 1 maps to [A] and 2 maps to [], the first
     * call returns A; the next call removes 1, then 2, and returns null.
     */
    private Project pollNextProject() {
        if (organizationIds.size() == 0) { // no more orgs
            return null;
        }
        Long organizationId = organizationIds.get(0);
        List<Project> list = projects.get(organizationId);
        if (list.size() == 0) { // no more projects in this org
            organizationIds.remove(0); // remove first org and continue with next
            projects.remove(organizationId);
            return pollNextProject();
        }
        Project project = list.get(0);
        list.remove(0);   // pop first project!
        return project;
    }

    private void downloadEntriesForProject(Project project) {
        new ProjectSyncDownloader(this, project).sync(new ProjectSyncDownloader.Listener() {
            @Override
            public void projectLogSyncDownloaderDone(Project project, boolean synced) {
                // Only successful downloads produce a progress broadcast, which carries
                // project.getId().
                if (synced) {
                    reportProgress(project);
                }
            }
        });
    }

    private void downloadEntriesDone() { // all projects done downloading entries!
        synchronized (SyncService.this) {
            shouldDownload = false;
            SyncService.this.notify();
        }
    }

    private void reportProgress(String prompt, boolean done) {
        Intent i = new Intent(PROGRESS_REPORT_INTENT).putExtra("status", prompt).putExtra("done", done);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Sends only the project_id extra, with no status or done.
     */
    private void reportProgress(Project project) {
        Intent i = new Intent(PROGRESS_REPORT_INTENT).putExtra("project_id", project.getId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

}
