/*
 * Saves project entries one at a time and reports the outcome once, through the listener, as two
 * lists of successful and unsuccessful entries. Each entry is stamped with times, flagged for
 * upload to the server and given S3 keys for its attachments. It then has its project added if
 * needed and is written through ProjectEntryTable as the session user. Any exception marks only
 * that entry as unsuccessful, and the remaining entries are still saved. The list constructor
 * works on the caller's own list and empties it while saving.
 */
package com.minelix.bitacora.project.entry.db;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProjectEntrySaver {

    public interface Listener {
        void didFinish(List<ProjectEntry> successful, List<ProjectEntry> unsuccessful);
    }

    List<ProjectEntry> projectEntries;
    Listener listener;
    List<ProjectEntry> successfulEntries = new ArrayList<>();
    List<ProjectEntry> unsuccessfulEntries = new ArrayList<>();
    long organizationId;

    public ProjectEntrySaver(long organizationId, ProjectEntry projectEntry, Listener listener) {
        this.projectEntries = new ArrayList<>();
        this.projectEntries.add(projectEntry);
        this.listener = listener;
        this.organizationId = organizationId;
    }

    public ProjectEntrySaver(long organizationId, List<ProjectEntry> projectEntries, Listener listener) {
        this.projectEntries = projectEntries;
        this.listener = listener;
        this.organizationId = organizationId;
    }

    public void save() {
        // Each entry is removed only after its save, so while it is saved the list still contains
        // it; selectProject relies on this.
        while (projectEntries.size() > 0) {
            ProjectEntry projectEntry = projectEntries.get(0);
            if(saveEntry(projectEntry)) {
                successfulEntries.add(projectEntry);
            }
            else {
                unsuccessfulEntries.add(projectEntry);
            }
            projectEntries.remove(0);
        }
        // Without a listener the outcome lists are only kept in this object. They also keep
        // growing if save is called again.
        if(this.listener != null) {
            this.listener.didFinish(successfulEntries, unsuccessfulEntries);
        }
    }

    private boolean saveEntry(ProjectEntry projectEntry) {
        // Changes made before a failure stay on the entry, for example the new timestamps and S3
        // keys.
        try {
            this.prepareEntryForSave(projectEntry);
            Project project = projectEntry.addProjectIfNecessary(organizationId);
            new ProjectEntryTable().saveEntry(projectEntry, Bitacora.session.getUserId());
            this.selectProject(project);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void prepareEntryForSave(ProjectEntry projectEntry) {
        // A createdAt of 0 marks an entry that has never been saved; an existing creation time is
        // kept.
        if(projectEntry.getCreatedAt() == 0) {
            projectEntry.setCreatedAt(System.currentTimeMillis());
        }
        projectEntry.setUpdatedAt(System.currentTimeMillis());
        projectEntry.setRequestUpdateToServer(true);
        AttachmentTable attachmentTable = new AttachmentTable();
        for(Attachment attachment : projectEntry.getAttachments()) {
            attachmentTable.syncS3TransferDetails(attachment, true);
            // The transfer details are synced first, so only attachments still without a key get a
            // new random UUID.
            if(attachment.getS3Key() == null) {
                attachment.setS3Key(UUID.randomUUID().toString());
            }
        }
    }

    private void selectProject(Project project) {
        // Size 1 means this is the last entry still queued. For a single entry its project becomes
        // the configured one; for a list only the last entry's project does, and a null project
        // changes nothing.
        if(projectEntries.size() == 1 && project != null) {
            Bitacora.configuration.setProjectId(project.getRemoteId());
            Bitacora.configuration.setProjectName(project.getName());
        }
    }
}
