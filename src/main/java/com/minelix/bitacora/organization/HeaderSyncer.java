/*
 * Fetches the signed-in user's sync payload from the server and writes it into local storage: the
 * user record, the user's organization list, and each organization's projects. sync sends a GET to
 * users/{id}/sync and, on status 200, passes the body to processResponse, which updates the user
 * and then the organizations. updateOrganizations replaces the stored organizations for userId,
 * may move the configured organization, then stores each organization's projects and posts the
 * active organization's projects to the shared holder on the main handler. The listener hears the
 * status code after any processing.
 */
package com.minelix.bitacora.organization;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderSyncer {

    /**
     * Captured at construction and refreshed by each sync, so a direct call to processResponse or
     * updateOrganizations uses whichever id was read last.
     */
    long userId = Bitacora.session.getUserId();

    public void sync(final Listener listener) {
        // Re-read here because updateOrganizations runs later, inside the request callback, and
        // clears and saves rows under this id.
        userId = Bitacora.session.getUserId();
        new RequestSender(false).get("users/" + Bitacora.session.getUserId() + "/sync", null, new RequestSender.Listener() {
            @Override
            public void requestSenderFinished(JSONObject jsonObject, int statusCode) {
                if (statusCode == 200) {
                    processResponse(jsonObject);
                }
                // Called for every status code; for anything but 200 the local tables are left as
                // they were.
                listener.onSyncDone(HeaderSyncer.this, statusCode);
            }
        });

    }

    public void processResponse(JSONObject response) {
        if (response == null) {
            return;
        }
        // Both updates share one try, so a missing "user" key throws before organizations are read
        // and the whole payload is skipped.
        try {
            updateUser(response.getJSONObject("user"));
            updateOrganizations(response.getJSONArray("organizations"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A user that fails to parse is only logged; organizations in the same response are still
     * processed.
     */
    private void updateUser(JSONObject userJSON) {
        try {
            User user = User.fromJSON(userJSON);
            new UserTable().saveUser(user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every organization is parsed before any table write, so an entry missing "id" or "owner_id"
     * throws before the stored list is cleared.
     */
    public void updateOrganizations(JSONArray organizationsJSON) {
        try {
            int length = organizationsJSON.length();
            List<Organization> organizations = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                organizations.add(Organization.fromJSON(organizationsJSON.getJSONObject(i)));
            }
            OrgsTable orgsTable = new OrgsTable();
            // Clearing and then saving replaces rather than merges, so an organization no longer
            // in the response disappears locally.
            orgsTable.clearUserOrganizations(userId);
            orgsTable.saveOrganizationsForUser(organizations, userId);
            // Runs after the new list is stored so the configuration ends up pointing at an
            // organization that is present.
            updateOrgConfig(organizations);
            // A second pass over the raw JSON is needed because Organization does not keep
            // projects; an entry without a "projects" key leaves that organization's stored
            // projects untouched.
            for (int i = 0; i < length; i++) {
                JSONObject organizationJSON = organizationsJSON.getJSONObject(i);
                if (organizationJSON.has("projects")) {
                    JSONArray projectsJSON = organizationJSON.getJSONArray("projects");
                    updateProjects(organizationJSON.getLong("id"), projectsJSON);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike organizations, a malformed project is logged and skipped on its own, so the remaining
     * projects are still saved.
     */
    private void updateProjects(final long organizationId, JSONArray projectsJSON) {
        final List<Project> projects = new ArrayList<>();
        int length = projectsJSON.length();
        for (int i = 0; i < length; i++) {
            try {
                projects.add(Project.fromJSON(projectsJSON.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new ProjectTable().updateProjectsForOrganization(projects, organizationId);
        Bitacora.handler.post(new Runnable() {
            @Override
            public void run() {
                // The configured id is read when the runnable runs, after updateOrgConfig, so
                // projects reach the holder only for the organization that is active after this
                // sync.
                if (organizationId == Bitacora.configuration.getOrganizationId()) {
                    Bitacora.projectsHolder.updateProjects(projects);
                }
            }
        });
    }

    /**
     * Keeps the configured organization if the response still contains it. Otherwise it switches
     * to the first organization in the response. With no organizations at all, the setting is left
     * unchanged.
     */
    private void updateOrgConfig(List<Organization> organizations) {
        long orgId = Bitacora.configuration.getOrganizationId();
        for (Organization organization : organizations) {
            if (organization.getRemoteId() == orgId) {
                return;
            }
        }
        if (!organizations.isEmpty()) {
            Bitacora.configuration.setOrganizationId(organizations.get(0).getRemoteId());
        }
    }

    /**
     * Receives the syncer that finished and the HTTP status of its request.
     */
    public interface Listener {
        void onSyncDone(HeaderSyncer sender, int statusCode);
    }

}
