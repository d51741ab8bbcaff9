/*
 * Feeds a JSON organizations array to HeaderSyncer.updateOrganizations and reads the result back
 * through OrgsTable. It checks per-user lists with and without inactive organizations, owner
 * names, pro status and the stored S3 token. It then shows that rows are kept per organization and
 * per user, that updateOrganization leaves the S3 token in place, and that an empty reply clears
 * the user's list while the configured organization id stays. The session is opened first, because
 * the syncer stores the organizations under the session's user, 5.
 */
package com.minelix.bitacora.organization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.minelix.bitacora.Bitacora;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrgsTableTest {

    @Test
    public void savesTheUsersOrganizationsFromServerJsonAndUpdatingKeepsTheS3Token() throws Exception {
        Bitacora.session.open(1, 5, "token");
        JSONObject token = new JSONObject().put("access_key_id", "ASIAKEY")
                .put("secret_access_key", "secret").put("session_token", "session");
        JSONArray organizations = new JSONArray()
                .put(new JSONObject().put("id", 21).put("name", "").put("owner_id", 5).put("owner_name", "Ana Ruiz")
                        .put("pro_status", 0).put("is_active_for_user", true).put("s3_token", token)
                        .put("projects", new JSONArray()))
                .put(new JSONObject().put("id", 22).put("name", "Site").put("owner_id", 9).put("owner_name", "Luis")
                        .put("pro_status", 2).put("is_active_for_user", false).put("projects", new JSONArray()));
        new HeaderSyncer().updateOrganizations(organizations);

        OrgsTable table = new OrgsTable();
        // With false, only organizations active for the user come back: 21 has is_active_for_user
        // true and 22 has false, so the list holds one entry.
        List<Organization> active = table.getUserOrganizations(5, false);
        assertEquals(1, active.size());
        assertEquals(21, active.get(0).getRemoteId());
        assertEquals("Ana Ruiz", active.get(0).getOwnerName());
        // With true, both come back, with 21 before 22.
        List<Organization> all = table.getUserOrganizations(5, true);
        assertEquals(2, all.size());
        assertEquals("Site", all.get(1).getName());
        // The JSON gives pro_status 2 for organization 22, and that is read back as
        // PRO_STATUS_BROKEN.
        assertEquals(Organization.PRO_STATUS_BROKEN, all.get(1).getProStatus());
        assertEquals("session", table.getS3Token(21).getString("session_token"));
        // Organization 22's JSON has no s3_token, so no token is stored for it.
        assertNull(table.getS3Token(22));

        // Another device user's copy of the same organization is a row of its own.
        table.saveOrganizationsForUser(Collections.singletonList(
                new Organization(21, "", 5, "Ana Ruiz", Organization.PRO_STATUS_NONE, true)), 6);

        Organization organization = table.getOrganization(21);
        organization.setProStatus(Organization.PRO_STATUS_GOOD);
        // updateOrganization writes the changed status, and the next assertions show that the S3
        // token saved by the sync survives the update.
        table.updateOrganization(organization);
        assertEquals(Organization.PRO_STATUS_GOOD, table.getOrganization(21).getProStatus());
        assertEquals("session", table.getS3Token(21).getString("session_token"));
        // User 6's copy of organization 21 still has PRO_STATUS_NONE, so the update changed only
        // user 5's row.
        assertEquals(Organization.PRO_STATUS_NONE, table.getUserOrganizations(6, false).get(0).getProStatus());

        // A reply for a user left in no organization empties the list and keeps the configured one.
        new HeaderSyncer().updateOrganizations(new JSONArray());
        assertTrue(table.getUserOrganizations(5, true).isEmpty());
        // The configured organization id stays 21 even though the user now belongs to no
        // organization.
        assertEquals(21, Bitacora.configuration.getOrganizationId());
    }
}
