/*
 * Holds an organization as read from the server's JSON, including its owner, pro status and
 * whether it is active for the user. fromJSON builds an empty instance and fills it through
 * readJSON. getName(Context) builds the label shown in lists, falling back to a personal label and
 * adding the owner's first name when another stored organization shares the name.
 */
package com.minelix.bitacora.organization;

import android.content.Context;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Organization {

    /**
     * Read by the list row: NONE offers going pro, and BROKEN shows the notice.
     */
    public static final int PRO_STATUS_NONE = 0;
    public static final int PRO_STATUS_GOOD = 1;
    public static final int PRO_STATUS_BROKEN = 2;

    private long remoteId;
    private String name;
    private long ownerId;
    private String ownerName;
    private int proStatus;
    private boolean isActiveForUser;
    /**
     * Raw token object from the payload, null when "s3_token" is absent.
     */
    private JSONObject s3Token;

    public Organization() {}

    /**
     * Leaves s3Token null.
     */
    public Organization(long remoteId, String name, long ownerId, String ownerName, int proStatus, boolean isActiveForUser) {
        this.remoteId = remoteId;
        this.name = name;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.proStatus = proStatus;
        this.isActiveForUser = isActiveForUser;
    }

    public static Organization fromJSON(JSONObject object) throws JSONException {
        Organization organization = new Organization();
        organization.readJSON(object);
        return organization;
    }

    private void readJSON(JSONObject jsonObject) throws JSONException {
        // Only "id" and "owner_id" are required and throw when missing; the rest default, so a
        // missing "pro_status" reads as 0, PRO_STATUS_NONE, and a missing "is_active_for_user" as
        // false.
        remoteId = jsonObject.getLong("id");
        name = jsonObject.optString("name");
        ownerId = jsonObject.getLong("owner_id");
        ownerName = jsonObject.optString("owner_name");
        proStatus = jsonObject.optInt("pro_status");
        isActiveForUser = jsonObject.optBoolean("is_active_for_user", false);
        s3Token = jsonObject.optJSONObject("s3_token");
    }

    public long getRemoteId() {
        return remoteId;
    }

    public String getName() {
        return name;
    }

    /**
     * Organizations owned by the session user show their plain name; others get the owner's first
     * name as a possessive prefix when the stored name is used more than once, for example owner
     * "Sam Ray" gives "Sam's Site" and owner "Chris Ray" gives "Chris' Site".
     */
    public String getName(Context context) {
        String orgName = this.name;
        if (orgName == null || orgName.isEmpty()) {
            orgName = context.getString(R.string.personal);
        }
        if (ownerId == Bitacora.session.getUserId()) {
            return orgName;
        } else {
            OrgsTable table = new OrgsTable();
            // The count looks up the stored name field, not orgName, so the substituted personal
            // label is never what is counted.
            if (table.getNameCount(name) > 1) {
                // Splits on a single space and keeps the first piece as the first name.
                String ownerFirstName = this.ownerName.split(" ")[0];
                if (ownerFirstName.endsWith("s")) {
                    ownerFirstName += "' ";
                } else {
                    ownerFirstName += "'s ";
                }
                return ownerFirstName + orgName;
            } else {
                return orgName;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getProStatus() {
        return proStatus;
    }

    public void setProStatus(int proStatus) {
        this.proStatus = proStatus;
    }

    public boolean isActiveForUser() {
        return isActiveForUser;
    }

    public JSONObject getS3Token() {
        return s3Token;
    }

}
