/*
 * Holds one project as known locally and on the server: a local row id, a server id, a name and
 * the time of its latest entry update. Instances travel between Android components as Parcels and
 * are built from web-service JSON. copy merges fresher server data into them. Equality matches by
 * remote id, or by name when either side lacks a remote id.
 */
package com.minelix.bitacora.project;

import android.os.Parcel;
import android.os.Parcelable;

import com.minelix.bitacora.util.DateUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Project implements Parcelable {

    /**
     * Local database row id. It stays 0 until ProjectTable stores the project and writes the id
     * back.
     */
    long id;
    /**
     * Server id. A value of 0 means no remote id, and equals then falls back to names.
     */
    long remoteId;
    String name;
    long lastEntryUpdatedAt;

    public Project() {
    }

    public Project(long id, long remoteId, String name) {
        this(id, remoteId, name, 0);
    }

    public Project(long id, long remoteId, String name, long lastEntryUpdatedAt) {
        this.id = id;
        this.remoteId = remoteId;
        this.name = name;
        this.lastEntryUpdatedAt = lastEntryUpdatedAt;
    }

    public Project(long remoteId, String name) {
        this(0, remoteId, name);
    }

    // Parcelable

    protected Project(Parcel in) {
        id = in.readLong();
        remoteId = in.readLong();
        name = in.readString();
        lastEntryUpdatedAt = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(remoteId);
        dest.writeString(name);
        dest.writeLong(lastEntryUpdatedAt);
    }

    public static final Creator<Project> CREATOR = new Creator<Project>() {
        @Override
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        @Override
        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    // JSON

    public static Project fromJSON(JSONObject jsonObject) throws JSONException {
        return new Project().readJSON(jsonObject);
    }

    /**
     * Fills remoteId, name and the timestamp in place, leaves id alone and returns this. A numeric
     * timestamp is used directly. When optLong yields 0, the value is parsed as a date string, and
     * getString throws JSONException if the key is absent. A parse failure leaves the timestamp at
     * 0.
     */
    public Project readJSON(JSONObject jsonObject) throws JSONException {
        remoteId = jsonObject.getLong("id");
        name = jsonObject.getString("name");
        lastEntryUpdatedAt = jsonObject.optLong("last_entry_updated_at", 0);
        if (lastEntryUpdatedAt == 0) {
            try {
                lastEntryUpdatedAt = DateUtils.timeFromWSResponse(jsonObject.getString("last_entry_updated_at"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    /**
     * Merges a server copy while keeping the local id. The timestamp keeps the later value, so a
     * stale copy with 100 cannot lower an existing 200.
     */
    public void copy(Project project) {
        this.remoteId = project.remoteId;
        this.name = project.name;
        this.lastEntryUpdatedAt = Math.max(this.lastEntryUpdatedAt, project.lastEntryUpdatedAt);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastEntryUpdatedAt() {
        return lastEntryUpdatedAt;
    }

    @Override
    public String toString() {
        // This is the text the spinner shows for the project, and a null name shows as empty.
        return this.name == null ? "" : this.name;
    }

    @Override
    public boolean equals(Object o) {
        // Remote ids 7 and 7 are equal, and 7 and 8 are not. Remote ids 7 and 0 both named Site A
        // are equal, because a zero id on either side makes the names decide. A null name on this
        // side never matches.
        if (o instanceof Project) {
            Project p = (Project) o;
            // same non-zero remote ids
            if ((remoteId == p.remoteId) && (remoteId != 0))  return true;
            // project without ids => compare names
            if (!(remoteId == 0 || p.remoteId == 0)) return false;
            if (this.name != null) return this.name.equals(p.name);
        }
        return false;
    }
}
