/*
 * Downloads the current organization's user list from organizations/{id}/users. On HTTP 200 the
 * "users" array is parsed into User objects and saved to the local table, skipping the signed-in
 * user. The listener always receives the status code afterwards, whether or not anything was
 * saved.
 */
package com.minelix.bitacora.user;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.request.RequestSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersSyncer {

    public void sync( final Listener listener ){
        long orgId = Bitacora.configuration.getOrganizationId();

        RequestSender requestSender = new RequestSender( false );
        requestSender.get( "organizations/" + orgId + "/users", null,
                new RequestSender.Listener() {
                    @Override
                    public void requestSenderFinished( JSONObject json, int statusCode) {
                        // Only 200 is processed; other statuses reach the listener without
                        // touching the table.
                        if ( statusCode == 200 ){
                            processResponse( json );
                        }
                        // Runs after processResponse has returned, so any saving has finished; a
                        // parse error is swallowed there, so the listener still sees 200.
                        listener.onSyncDone( UsersSyncer.this, statusCode );
                    }
                }
        );
    }

    private void processResponse( JSONObject json ){
        // Users are saved only after every entry parses, so one malformed entry means none of the
        // batch is saved.
        try {
            List<User> users = new ArrayList<User>();
            JSONArray jsUsers = json.getJSONArray( "users" );
            int size = jsUsers.length();
            for( int i = 0; i < size; ++ i )
            {
                users.add( User.fromJSON( jsUsers.getJSONObject( i ) ) );
            }
            saveUsers( users );
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    private void saveUsers( List<User> users ){
        long myId = Bitacora.session.getUserId();
        UserTable ut = new UserTable();
        for( User user : users ){
            // The signed-in user's own row is never written by the sync, so its locally stored
            // fields stay as they are.
            if ( user.getId() != myId )
                ut.saveUser( user );
        }
    }

    public interface Listener {
        void onSyncDone( UsersSyncer syncer, int statusCode );
    }

}
