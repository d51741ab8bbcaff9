/*
 * Base model for a project log entry. It holds the fields every entry kind shares and moves them
 * between SQLite, web-service JSON and Android parcels. Subclasses supply the type, layout, view
 * holder, edit helpers, extension table and post endpoint, and CREATOR hands parcels to
 * ProjectEntryFactory to rebuild the right subclass. readJSON and toJSON map to the server format,
 * translating project ids through ProjectTable. The relation methods keep ProjectEntryProjectTable
 * rows in step with projectId and pass every change on to the progress log children of open
 * entries, which are found through ProgresslogTable.
 */
package com.minelix.bitacora.project.entry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.attachment.Attachment;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.project.entry.open.OpenState;
import com.minelix.bitacora.project.entry.tag.Tag;
import com.minelix.bitacora.project.entry.tag.TagTable;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;
import com.minelix.bitacora.project.progress.ProgresslogTable;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;
import com.minelix.bitacora.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProjectEntry implements Parcelable {
    /**
     * The abstract class cannot be instantiated itself, so the factory decides which subclass
     * reads the parcel.
     */
    public static final Creator<ProjectEntry> CREATOR = new Creator<ProjectEntry>() {
        @Override
        public ProjectEntry createFromParcel(Parcel parcel) {
            return ProjectEntryFactory.make(parcel);
        }

        @Override
        public ProjectEntry[] newArray(int i) {
            return new ProjectEntry[i];
        }
    };

    /* initialization */
    protected ProjectEntry() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added to the other at the same place, or every later field is read misaligned.
     */
    public ProjectEntry(Parcel parcel) {
        this.id = parcel.readLong();
        this.remoteId = parcel.readLong();
        this.extensionId = parcel.readLong();
        this.day = parcel.readInt();
        this.requestUpdateToServer = parcel.readByte() == 1;
        this.requestDelete = parcel.readByte() == 1;
        this.updateFailed = parcel.readByte() == 1;
        this.createdAt = parcel.readLong();
        this.updatedAt = parcel.readLong();
        this.projectId = parcel.readLong();
        this.projectName = parcel.readString();
        this.sublocation = parcel.readString();
        this.authorId = parcel.readLong();
        this.assigneeId = parcel.readLong();
        this.assigneeName = parcel.readString();
        this.locLatitude = parcel.readDouble();
        this.locLongitude = parcel.readDouble();
        this.comments = parcel.readString();
        // createTypedArray gives null when a null array was written, so attachments or tags that
        // were never loaded stay unloaded after a round trip.
        this.attachments = parcel.createTypedArray(Attachment.CREATOR);
        this.tags = parcel.createTypedArray(Tag.CREATOR);
        this.openState = parcel.readParcelable(OpenState.class.getClassLoader());
    }

    /* SQLite setters */
    private long id;
    /**
     * Local SQLite row id; 0 or less means the entry has no stored row yet, which
     * deleteOldProjectRelations relies on.
     */
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    private long remoteId;
    /**
     * Server id; 0 means the server has not assigned one, in which case toJSON leaves out id and
     * may send created_at instead.
     */
    public long getRemoteId() {
        return remoteId;
    }
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    private long extensionId;
    /**
     * Row id in the subclass's extension table, which getStoredProject uses to read the stored
     * project foreign key.
     */
    public long getExtensionId() {
        return extensionId;
    }
    public void setExtensionId(long extensionId) {
        this.extensionId = extensionId;
    }


    private int day;
    public int getDay() {
        return day;
    }
    /**
     * Also moves the open state's start to this day and pushes its end forward when it would fall
     * before the start: day 10 with end 8 gives end 10, while end 14 stays 14.
     */
    public void setDay(int day) {
        this.day = day;
        getOpenState().setStartDay(day);
        getOpenState().setEndDay(Math.max(day, getOpenState().getEndDay()));
    }


    private boolean requestUpdateToServer;
    public boolean getRequestUpdateToServer() {
        return requestUpdateToServer;
    }
    public void setRequestUpdateToServer(boolean requestUpdateToServer) {
        this.requestUpdateToServer = requestUpdateToServer;
    }

    private boolean requestDelete;
    public boolean getRequestDelete() {
        return requestDelete;
    }
    public void setRequestDelete(boolean requestDelete) {
        this.requestDelete = requestDelete;
    }

    private boolean updateFailed;
    public boolean getUpdateFailed() {
        return updateFailed;
    }
    public void setUpdateFailed(boolean updateFailed) {
        this.updateFailed = updateFailed;
    }

    private long createdAt;
    public long getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    private long updatedAt;
    public long getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    private long projectId;
    public long getProjectId() {
        return projectId;
    }
    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    private String projectName;
    public String getProjectName() {
        // Null reads as an empty string, as in the other text getters.
        return projectName == null ? "" : projectName;
    }
    public void setProjectName(String projectName) {
        // Changing to a different name resets the project id to 0, so addProjectIfNecessary later
        // finds or creates the project by name; a first name or the same name keeps the id.
        if (this.projectName != null && !this.projectName.equals(projectName)) {
            this.projectId = 0;
        }

        this.projectName = projectName;
    }

    private String sublocation;
    public String getSublocation() {
        return sublocation == null ? "" : sublocation;
    }
    public void setSublocation(String sublocation) {
        this.sublocation = sublocation;
    }

    private long authorId;
    public long getAuthorId() {
        return authorId;
    }
    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    private double locLongitude;
    public void setLocLongitude(double locLongitude) {
        this.locLongitude = locLongitude;
    }
    public double getLocLongitude() {
        return locLongitude;
    }

    private double locLatitude;
    public void setLocLatitude(double locLatitude) {
        this.locLatitude = locLatitude;
    }
    public double getLocLatitude() {
        return locLatitude;
    }

    private long assigneeId;
    public long getAssigneeId() {
        return assigneeId;
    }
    public void setAssigneeId(long assigneeId) {
        this.assigneeId = assigneeId;
    }

    private String assigneeName;
    public String getAssigneeName() {
        return assigneeName == null ? "" : assigneeName;
    }
    public void setAssigneeName(String assigneeName) {
        // We calculate the assignee id
        this.assigneeId = 0;
        int startIndex = assigneeName.indexOf('[')+1;
        int endIndex = assigneeName.lastIndexOf(']');
        if (startIndex > 0 && endIndex > startIndex) {
            String email = assigneeName.substring(startIndex, endIndex);
            User assignee = new UserTable().getUserByEmail(email);
            if (assignee != null) {
                this.assigneeId = assignee.getId();
            }
        }

        this.assigneeName = assigneeName;
    }

    private String comments;
    public String getComments() {
        return comments == null ? "" : comments;
    }
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Null means not loaded yet; loadAttachments then reads them from the database on demand.
     */
    private Attachment[] attachments;
    public Attachment[] getAttachments() {
        return attachments;
    }
    public void setAttachments(Attachment[] attachments) {
        this.attachments = attachments;
    }

    /**
     * Null means not loaded yet, and loadTags reads them on demand; an empty array counts as
     * loaded.
     */
    private Tag[] tags;
    public Tag[] getTags() {
        return tags;
    }
    public void setTags(Tag[] tags) {
        this.tags = tags;
    }

    /**
     * Created with the entry so setDay and the JSON and parcel code never meet a null open state.
     */
    private OpenState openState = new OpenState();
    public OpenState getOpenState() {
        return openState;
    }

    /* WS JSON parser  */
    public ProjectEntry readJSON(JSONObject json,
                                 boolean requireProjectIfIdValid) throws JSONException, ParseException {

        // opt fields fall back to 0 or "" when absent, and a JSON null text is "" too; a missing
        // location is 0, as on a new entry without one. created_at, updated_at, author_id and
        // extension are required and throw JSONException when missing.
        this.remoteId = json.optLong("id");
        this.day = json.optInt("day");

        // Data just read from the server matches it, so the local sync flags are cleared.
        this.requestUpdateToServer = false;
        this.requestDelete = false;
        this.updateFailed = false;

        this.createdAt = DateUtils.timeFromWSResponse(json.getString("created_at"));
        this.updatedAt = DateUtils.timeFromWSResponse(json.getString("updated_at"));

        this.authorId = json.getLong("author_id");

        this.locLongitude = json.optDouble("loc_longitude", 0);
        this.locLatitude = json.optDouble("loc_latitude", 0);

        this.assigneeId = json.optLong("assignee_id");
        this.assigneeName = json.isNull("assignee_name") ? "" : json.optString("assignee_name");

        this.comments = json.isNull("comments") ? "" : json.optString("comments");

        readAttachmentsFromJSON(json);
        readTagsFromJSON(json);

        this.openState.readFromJSON(json);

        JSONObject ext = json.getJSONObject("extension");

        // A missing project_id becomes -1. When no local project matches, projectId keeps its
        // previous value, and the entry is rejected only when the caller requires it and the
        // remote id is positive.
        long remoteId = ext.optLong("project_id", -1);
        Project relatedProject = new ProjectTable().findProjectWithRemoteId(remoteId);
        if (relatedProject != null) {
            this.projectId = relatedProject.getId();
        } else if (remoteId > 0 && requireProjectIfIdValid) {
            throw new JSONException("Project not found");
        }

        this.sublocation = ext.isNull("sublocation") ? "" : ext.optString("sublocation");

        return this;
    }

    private void readAttachmentsFromJSON(JSONObject json) throws JSONException {
        // Without an attachments key the current array is kept, and a null one stays lazily
        // loadable.
        if (json.has("attachments")) {
            JSONArray atts = json.getJSONArray("attachments");
            this.attachments = new Attachment[atts.length()];
            for (int i=0; i < this.attachments.length; i++) {
                this.attachments[i] = new Attachment();
                this.attachments[i].readJSON(atts.getJSONObject(i));
            }
        }
    }

    private void readTagsFromJSON(JSONObject json) throws JSONException {
        if (json.has("tags")) {
            JSONArray tagsArray = json.getJSONArray("tags");
            this.tags = new Tag[tagsArray.length()];
            for (int i=0; i < this.tags.length; i++) {
                this.tags[i] = new Tag();
                this.tags[i].readJSON(tagsArray.getJSONObject(i));
            }
        }
        else {
            // A missing key means no tags, so an empty array replaces any previous value and
            // loadTags will not query the table.
            this.tags = new Tag[0];
        }
    }

    /* WS JSON converter */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();

        // We put the id only if it is valid
        if (this.remoteId > 0) {
            json.put("id", this.remoteId);
        }
        json.put("day", this.day);

        // A positive projectId is expected to refer to a stored project; the server id is sent
        // when known, otherwise the name, so the server can match or create the project.
        if (this.projectId > 0) {
            Project project = new ProjectTable().findProjectWithId(this.projectId);
            if (project.getRemoteId() > 0) {
                json.put("project_id", project.getRemoteId());
            }
            else {
                json.put("project_name", project.getName());
            }

            // Sent whenever a project is set, whether it goes by id or by name.
            json.put("organization_id", new ProjectTable().findOrganizationIdForProjectId(this.projectId));
        }

        json.put("loc_longitude", this.locLongitude);
        json.put("loc_latitude", this.locLatitude);
        json.put("assignee_id", this.assigneeId);
        saveToJSONEvenIfNull(json, "assignee_name", this.assigneeName);
        saveToJSONEvenIfNull(json, "sublocation", this.sublocation);
        saveToJSONEvenIfNull(json, "comments", this.comments);

        // Only an entry the server has not seen sends its creation time: remoteId 0 with createdAt
        // 5000 adds it, while a known entry keeps the server's timestamp.
        if (this.remoteId == 0 && this.createdAt > 0) {
            json.put("created_at", this.createdAt);
        }

        saveAttachmentsToJSON(json);
        saveTagsToJSON(json);
        openState.addToJSON(json);

        return json;
    }

    private void saveAttachmentsToJSON(JSONObject json) throws JSONException {
        // Loading first means attachments that were never read are still sent; the key is left out
        // when there are none.
        loadAttachments();

        if (this.attachments.length > 0) {
            JSONArray jsonAtts = new JSONArray();
            for (Attachment a : this.attachments) {
                JSONObject jsonAtt = a.toJSON();
                jsonAtts.put(jsonAtt);
            }
            json.put("attachments", jsonAtts);
        }
    }

    private void saveTagsToJSON(JSONObject json) throws JSONException {
        loadTags();

        if (this.tags.length > 0) {
            JSONArray jsonTags = new JSONArray();
            for (Tag a : this.tags) {
                // Tags without a name are skipped, so the array sent can be empty even when tags
                // exist.
                if (a.getName() != null && !a.getName().isEmpty()) {
                    jsonTags.put(a.getName());
                }
            }
            json.put("tags", jsonTags);
        }
    }

    protected void saveToJSONEvenIfNull(JSONObject json, String key, String value) throws JSONException {
        // Null becomes "", since org.json's put with a null value removes the key instead of
        // sending it.
        json.put(key, value == null ? "" : value);
    }

    /* related Project setters */
    public Project addProjectIfNecessary(long organizationId) {
        // Resolves or creates the project, then keeps its local id so later relation saves use it;
        // a null result leaves projectId unchanged.
        Project project = addProjectIfNecessary(organizationId, projectId, projectName);

        if (project != null) {
            projectId = project.getId();
        }

        return project;
    }

    protected Project addProjectIfNecessary(long organizationId, long projectId, String projectName) {
        Project project;
        // We can add a new project
        if (projectId == 0) {
            // Id 0 means only the name is known: a held project with that name is reused,
            // otherwise a new one is added to the organization.
            project = Bitacora.projectsHolder.getProjectWithName(projectName);
            if (project == null) {
                project = new Project();
                project.setName(projectName);
                Bitacora.projectsHolder.addProject(organizationId, project);
            }
        } else {
            project = Bitacora.projectsHolder.getProjectWithId(projectId);
        }

        return project;
    }

    public void updateRemoteProjectId(JSONObject json) {
        // Copies the server's project id from a post response onto the entry's local project, both
        // in memory and in ProjectTable; a missing project_id gives 0.
        long remoteId = json.optLong("project_id");
        updateRemoteProjectId(projectId, remoteId);
    }

    protected void updateRemoteProjectId(long projectId, long remoteId) {
        Project project = Bitacora.projectsHolder.getProjectWithId(projectId);
        if (project != null) {
            project.setRemoteId(remoteId);
        }

        new ProjectTable().updateRemoteId(projectId, remoteId);
    }

    public void updateProjectIdFromEntry(ProjectEntry entry) {
        this.projectId = entry.getProjectId();
    }

    /* data loading methods */
    public void loadAttachments() {
        if (this.attachments == null) {
            this.attachments = new AttachmentTable().getAttachmentsForProjectEntry(this);
        }
    }

    public void loadTags() {
        if (this.tags == null) {
            this.tags = new TagTable().getTagsForProjectEntry(this);
        }
    }

    /**
     * Reloads this entry's row by its local id; when no row matches, the fields keep their current
     * values.
     */
    public void updateFromDB() {
        ProjectEntryTable table = new ProjectEntryTable();

        Cursor cursor = table.getProjectEntryCursor(id, "_id");
        if (cursor.moveToNext()) {
            table.setEntryFromCursor(this, cursor);
        }
        cursor.close();

        // Attachments and tags are cleared before loading so they are read again rather than kept
        // from before.
        this.attachments = null;
        this.loadAttachments();

        this.tags = null;
        this.loadTags();
    }

    /* data saving and deleting methods */
    public void saveProjectRelations() {
        // Entries marked for deletion get no new relations.
        if (requestDelete) {
            return;
        }

        saveProjectRelations(getCurrentProjects());
    }

    public void deleteOldProjectRelations() {
        // An entry without a row id has no stored relations to remove, and one marked for deletion
        // is skipped too.
        if (id <= 0 || requestDelete) {
            // no old relations
            return;
        }

        // Compares the project stored in the extension row with the current one: stored 4 and
        // current 7 removes the relation to 4.
        deleteProjectRelations(getStoredProjects(), getCurrentProjects());
    }

    public List<Long> getCurrentProjects() {
        List<Long> projects = new ArrayList<>();

        // An unset project (0 or less) gives an empty list, so no relation is saved or kept.
        if (projectId > 0) {
            projects.add(this.projectId);
        }

        return projects;
    }

    public List<Long> getStoredProjects() {
        List<Long> projects = new ArrayList<>();
        projects.add(getStoredProject("project_id"));
        return projects;
    }

    /**
     * Reads the named foreign key column from this entry's extension row, giving -1 when no such
     * row exists.
     */
    public long getStoredProject(String fkFieldName) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        long id = -1;

        Cursor cursor = db.query(getExtensionTable().getName(),
                new String[]{fkFieldName},
                "_id =? ",
                new String[]{String.valueOf(extensionId)},
                null, null, null);

        if (cursor.moveToNext()) {
            id = cursor.getLong(0);
        }
        cursor.close();

        return id;
    }

    public void deleteProjectRelations(List<Long> oldProjects, List<Long> currentProjects) {
        ProjectEntryProjectTable relationsTable;

        for (Long oldProject : oldProjects) {
            // Skips ids of 0 or less, including -1 for no stored row, and projects still current.
            if (oldProject <= 0 || currentProjects.contains(oldProject)) continue;

            relationsTable = new ProjectEntryProjectTable();
            relationsTable.deleteRelation(oldProject, this.id);
        }

        // Progress log children of an open entry receive the same relation changes, each passing
        // them on to its own children.
        List<ProjectEntry> progresslogs = getProgresslogs();
        for (ProjectEntry entry : progresslogs) {
            entry.deleteProjectRelations(oldProjects, currentProjects);
        }
    }

    public void deleteProjectRelation(long projectId) {
        ProjectEntryProjectTable relationsTable;
        relationsTable = new ProjectEntryProjectTable();
        relationsTable.deleteRelation(projectId, this.id);

        List<ProjectEntry> progresslogs = getProgresslogs();
        for (ProjectEntry entry : progresslogs) {
            entry.deleteProjectRelation(projectId);
        }
    }

    public void saveProjectRelations(List<Long> currentProjects) {
        ProjectEntryProjectTable relationsTable;

        for (Long project : currentProjects) {
            relationsTable = new ProjectEntryProjectTable();
            relationsTable.saveRelation(project, this.id);
        }

        List<ProjectEntry> progresslogs = getProgresslogs();
        for (ProjectEntry entry : progresslogs) {
            entry.saveProjectRelations(currentProjects);
        }
    }

    public void delete() {
        // delete relations
        ProjectEntryProjectTable peproj = new ProjectEntryProjectTable();
        // Removes this entry's relations, then its row; afterwards only the project relations of
        // its progress log children are removed.
        peproj.deleteRelations(id);

        // delete entry
        new ProjectEntryTable().delete(id);

        List<ProjectEntry> progresslogs = getProgresslogs();
        for (ProjectEntry entry : progresslogs) {
            peproj.deleteRelations(entry.getId());
        }
    }

    private List<ProjectEntry> getProgresslogs() {
        List<ProjectEntry> children = new ArrayList<>();

        // Only open entries have progress log children; a closed entry, or one without child ids,
        // returns an empty list without loading entries.
        if (this.openState.isOpen()) {
            List<Long> childEntryIds = new ProgresslogTable().getIdsForOpenEntry(this.id);
            if (childEntryIds.size() > 0) {
                children = new ProjectEntryTable().getProjectEntries(childEntryIds, ProjectEntryType.PROGRESS);
            }
        }

        return children;
    }

    /* abstract methods */
    public abstract byte getType();
    /**
     * DayLogAdapter uses this layout id as the RecyclerView view type.
     */
    public abstract int recyclerItemLayoutId();
    public abstract ProjectEntryViewHolder makeRecyclerItemViewHolder(View view);
    public abstract EditProjectEntryHelper makeEditHelper(BaseEditProjectEntryActivity activity, View layout);
    public abstract ProgresslogDialogProjectEntryHelper makeProgresslogDialogHelper(Context context);
    public abstract ProjectEntryExtensionTable getExtensionTable();
    public abstract String getPostEndpoint();

    /* required overrides */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeLong(this.remoteId);
        parcel.writeLong(this.extensionId);

        parcel.writeInt(this.day);

        // Booleans are written as 1 or 0, matching the readByte() == 1 checks in the parcel
        // constructor.
        parcel.writeByte((byte)(this.requestUpdateToServer ? 1 : 0));
        parcel.writeByte((byte)(this.requestDelete ? 1 : 0));
        parcel.writeByte((byte)(this.updateFailed ? 1 : 0));

        parcel.writeLong(this.createdAt);
        parcel.writeLong(this.updatedAt);

        parcel.writeLong(this.projectId);
        parcel.writeString(this.projectName);
        parcel.writeString(this.sublocation);

        parcel.writeLong(this.authorId);
        parcel.writeLong(this.assigneeId);
        parcel.writeString(this.assigneeName);

        parcel.writeDouble(this.locLatitude);
        parcel.writeDouble(this.locLongitude);

        parcel.writeString(this.comments);

        parcel.writeTypedArray(this.attachments, flags);
        parcel.writeTypedArray(this.tags, flags);

        parcel.writeParcelable(this.openState, flags);
    }
}
