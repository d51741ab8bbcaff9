package com.minelix.bitacora.project.entry.tag;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag of an entry. remoteId is the server id, which access rows of type "Tag" refer to; 0 means
 * the tag was typed on the device and is sent by name only.
 */
public class Tag implements Parcelable {

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    private long remoteId;
    private String name;

    public Tag() {}

    protected Tag(Parcel in) {
        // The read order must match writeToParcel.
        remoteId = in.readLong();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(remoteId);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads a tag object of an entry reply. "name" is required; a missing "id" reads as 0.
     */
    public void readJSON(JSONObject jsonObject) throws JSONException {
        remoteId = jsonObject.optLong("id");
        name = jsonObject.getString("name");
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
