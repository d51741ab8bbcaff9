/*
 * Resubscribes to push topics when a new messaging token is issued. It first empties the stored
 * topic set so RegistrationIntentService treats every current organization as new. It then, if the
 * session is good, collects the remote id of each of the user's organizations as a topic and
 * enqueues the subscription work.
 */
package com.minelix.bitacora.gcm;

import android.content.SharedPreferences;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.organization.Organization;
import com.minelix.bitacora.organization.OrgsTable;
import com.minelix.bitacora.sync.SyncUtils;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class InstanceIDListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences gcm = getSharedPreferences("gcm", MODE_PRIVATE);
        // Clearing the stored set matters because the subscription step only subscribes topics
        // missing from it. With an empty set, every topic is subscribed again and none is
        // unsubscribed.
        gcm.edit().putStringSet(RegistrationIntentService.TOPICS, new HashSet<String>()).apply();
        ArrayList<String> topics = new ArrayList<>();
        if (SyncUtils.isSessionGood()) {
            OrgsTable orgsTable = new OrgsTable();
            List<Organization> organizations = orgsTable.getUserOrganizations(Bitacora.session.getUserId(), false);
            for (Organization org : organizations) {
                topics.add(String.valueOf(org.getRemoteId()));
            }
        }
        RegistrationIntentService.run(this, topics);
    }
}
