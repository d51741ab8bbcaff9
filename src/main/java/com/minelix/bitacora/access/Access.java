package com.minelix.bitacora.access;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One grant from the server: a permission bit mask on a resource ("Organization", "Project",
 * "ProjectEntry", "Tag" or "OrganizationEntries" with its remote id), held by userId.
 */
public class Access {

    private long userId;
    private String resourceType;
    private long resourceId;
    private int permission;

    /**
     * The three fields are required. The user is not in the JSON; the syncer sets it.
     */
    public void readJSON(JSONObject jsonObject) throws JSONException {
        resourceType = jsonObject.getString("resource_type");
        resourceId = jsonObject.getLong("resource_id");
        permission = jsonObject.getInt("permission");
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getPermission() {
        return permission;
    }

}
