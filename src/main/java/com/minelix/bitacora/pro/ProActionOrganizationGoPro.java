/*
 * Asks the server to switch an organization to pro by posting an empty message to that
 * organization's go_pro endpoint. On success it sets the organization's pro status to 1 and saves
 * it through OrgsTable before reporting the outcome to the callback.
 */
package com.minelix.bitacora.pro;

import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;

import org.json.JSONObject;

public class ProActionOrganizationGoPro implements ProAction {

    Organization organization;
    Callback callback;

    public ProActionOrganizationGoPro(Organization organization, Callback callback) {
        this.organization = organization;
        this.callback = callback;
    }

    @Override
    public String getEndPoint() {
        return "organizations/"+organization.getRemoteId()+"/go_pro";
    }

    @Override
    public JSONObject getMessage() {
        return new JSONObject();
    }

    @Override
    public void processResponse(boolean success, JSONObject response) {
        if (success) {
            organization.setProStatus(1);
            new OrgsTable().updateOrganization(organization);
        }
        // The callback runs for both outcomes, and on success only after the local save.
        callback.callback(success);
    }

    // Callback

    public interface Callback {
        void callback(boolean success);
    }

}
