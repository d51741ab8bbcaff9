/*
 * Downloads the current user's access entries with a GET request on "access". Only when the status
 * code is 200 does it replace that user's rows in the local access table with the parsed entries.
 * sync stores the session user id in a field before the request, and the response handlers read
 * that field. The listener gets the status code in every case, success or not.
 */
package com.minelix.bitacora.access;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.request.RequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessSyncer {

    public interface Listener {
        void onSyncDone(AccessSyncer accessSyncer, int statusCode);
    }

    /**
     * Set by sync and used both to tag each parsed entry and to pick which stored rows are
     * cleared.
     */
    long userId;

    public void sync(final Listener listener) {
        userId = Bitacora.session.getUserId();
        final RequestSender requestSender = new RequestSender(false);
        requestSender.get("access", null, new RequestSender.Listener() {
            @Override
            public void requestSenderFinished(JSONObject jsonObject, int requestCode) {
                if (requestCode == 200) {
                    processResponse(jsonObject);
                }
                listener.onSyncDone(AccessSyncer.this, requestCode);
            }
        });
    }

    private void processResponse(JSONObject response) {
            try {
                List<Access> accesses = new ArrayList<>();
                JSONArray jsonArray = response.getJSONArray("accesses");
                int nAccesses =  jsonArray.length();
                for (int i = 0; i < nAccesses; i++) {
                    Access access = new Access();
                    access.setUserId(userId);
                    access.readJSON(jsonArray.getJSONObject(i));
                    accesses.add(access);
                }
                // Reached only if every entry parsed; a JSONException skips it, so the previously
                // stored rows stay untouched.
                saveAccesses(accesses);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    private void saveAccesses(List<Access> accesses) {
        AccessTable table = new AccessTable();
        table.clear(userId);
        for (Access access : accesses) {
            table.save(access);
        }
    }
}
