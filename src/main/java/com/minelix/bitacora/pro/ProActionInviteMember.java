/*
 * Builds a paid invite request that ProUtils sends: the end point carries the organization's
 * server id, the body holds only the email, and the callback learns just whether the reply was
 * 200, since the reply body is not read.
 */
package com.minelix.bitacora.pro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to invite the email into the organization.
 */
public class ProActionInviteMember implements ProAction {

    String email;
    long organizationRemoteId;
    Callback callback;

    public ProActionInviteMember(String email, long organizationRemoteId, Callback callback) {
        this.email = email;
        this.organizationRemoteId = organizationRemoteId;
        this.callback = callback;
    }

    @Override
    public String getEndPoint() {
        // For example, organization 42 gives organizations/42/invite_member.
        return "organizations/" + organizationRemoteId + "/invite_member";
    }

    @Override
    public JSONObject getMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public void processResponse(boolean success, JSONObject response) {
        callback.callback(success);
    }

    // Callback

    public interface Callback {
        void callback(boolean success);
    }

}
