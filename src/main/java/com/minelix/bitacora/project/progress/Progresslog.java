/*
 * Records a progress percentage against another project entry, keeping the referenced entry, the
 * absolute progress and the change from the previous log for that entry. It is filled from a
 * parcel, from server JSON, or from a database row through ProgresslogTable. Its project lists
 * come from the referenced entry rather than from its own data. Deleting it, or finding that it
 * has no project relations left, sets the delete request flag and saves it again through
 * ProjectEntryTable.
 */
package com.minelix.bitacora.project.progress;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.minelix.bitacora.R;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.project.entry.ProjectEntryType;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Progresslog extends ProjectEntry {

    /**
     * The entry this log measures; getCurrentProjects, getStoredProjects and toJSON dereference
     * it, so it must be set before they are called.
     */
    ProjectEntry projectEntry;
    int progress;
    /**
     * Progress minus the previous log's progress for the same entry; ProgresslogTable recomputes
     * it before each insert or update, and toJSON does not send it.
     */
    int progressDelta;

    public Progresslog() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them after the superclass part; the
     * leading type byte is not read here, so the caller must consume it first.
     */
    public Progresslog(Parcel in) {
        super(in);
        projectEntry = in.readParcelable(ProjectEntry.class.getClassLoader());
        progress = in.readInt();
        progressDelta = in.readInt();
    }

    @Override
    public byte getType() {
        return ProjectEntryType.PROGRESS;
    }

    @Override
    public String getPostEndpoint() {
        return "progresslogs";
    }

    @Override
    public int recyclerItemLayoutId() {
        return R.layout.progresslog_list_item;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type byte goes before the superclass data so a reader can choose the concrete class
        // before constructing it.
        dest.writeByte(ProjectEntryType.PROGRESS);
        super.writeToParcel(dest, flags);
        dest.writeParcelable(projectEntry, flags);
        dest.writeInt(progress);
        dest.writeInt(progressDelta);
    }

    @Override
    public Project addProjectIfNecessary(long organizationId) {
        return null;
    }

    @Override
    public ProjectEntry readJSON(JSONObject progresslogObject, boolean fromQuery) throws JSONException, ParseException {
        super.readJSON(progresslogObject, fromQuery);
        JSONObject extension = progresslogObject.getJSONObject("extension");
        // The JSON carries the server id, so the referenced entry is looked up by the remote_id
        // column; reading fails with a JSONException when that entry is not stored locally.
        projectEntry = new ProjectEntryTable().getProjectEntry(extension.getLong("project_entry_id"), "remote_id");
        if(projectEntry == null) {
            throw new JSONException("Referenced project entry not found.");
        }
        progress = extension.getInt("progress");
        // progress_delta may be absent and then defaults to 0; saving through ProgresslogTable
        // recomputes it anyway.
        progressDelta = extension.optInt("progress_delta", 0);
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = super.toJSON();
        // Sends the referenced entry's remote id, matching what readJSON expects on the way back.
        jsonObject.put("project_entry_id", projectEntry.getRemoteId());
        jsonObject.put("progress", progress);
        return jsonObject;
    }

    @Override
    public ProjectEntryExtensionTable getExtensionTable() {
        return new ProgresslogTable();
    }

    @Override
    public ProjectEntryViewHolder makeRecyclerItemViewHolder(View itemView) {
        return new ProgresslogViewHolder(itemView);
    }


    @Override
    public EditProjectEntryHelper makeEditHelper(BaseEditProjectEntryActivity activityContext, View view) {
        return new MultiEditProgresslogHelper(activityContext, view, this);
    }

    public ProjectEntry getProjectEntry() {
        return projectEntry;
    }

    public void setProjectEntry(ProjectEntry projectEntry) {
        this.projectEntry = projectEntry;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgressDelta() {
        return progressDelta;
    }

    public void setProgressDelta(int progressDelta) {
        this.progressDelta = progressDelta;
    }

    @Override
    public List<Long> getCurrentProjects() {
        return projectEntry.getCurrentProjects();
    }

    @Override
    public List<Long> getStoredProjects() {
        return projectEntry.getStoredProjects();
    }

    @Override
    public ProgresslogDialogProjectEntryHelper makeProgresslogDialogHelper(Context context) {
        return null;
    }

    @Override
    public void delete() {
        super.delete();
        fixDeletion();
    }

    /**
     * When no project relations remain for this log's id, for example after
     * ProgresslogTable.deleteProjectRelations, the log is handled as deleted.
     */
    public void checkWasDeleted() {
        ProjectEntryProjectTable projectTable = new ProjectEntryProjectTable();
        if(projectTable.getRelations(getId()).size() == 0) {
            fixDeletion();
        }
    }

    /**
     * A database failure while saving is only printed, so the flag may not reach storage.
     */
    private void fixDeletion() {
        setRequestDelete(true);
        ProjectEntryTable entryTable = new ProjectEntryTable();
        try {
            entryTable.saveEntry(this);
        } catch (DbHelper.DbException e) {
            e.printStackTrace();
        }

    }
}
