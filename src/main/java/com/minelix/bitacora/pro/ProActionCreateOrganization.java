package com.minelix.bitacora.pro;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Asks the server to create an organization with the given name. The reply is the new
 * organization, which is stored for the session user.
 */
public class ProActionCreateOrganization implements ProAction {

    String name;
    Callback callback;

    public ProActionCreateOrganization(String name, Callback callback) {
        this.name = name;
        this.callback = callback;
    }

    @Override
    public String getEndPoint() {
        return "organizations/create";
    }

    @Override
    public JSONObject getMessage() {
        JSONObject message = new JSONObject();
        try {
            message.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public void processResponse(boolean success, JSONObject response) {
        // The callback gets null on failure, and also when the reply is not an organization.
        Organization organization = null;
        if (success) {
            try {
                organization = Organization.fromJSON(response);
                new OrgsTable().saveOrganizationsForUser(Collections.singletonList(organization), Bitacora.session.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        callback.callback(organization);
    }

    // Callback

    public interface Callback {
        void callback(Organization organization);
    }

}
