package com.minelix.bitacora.organization;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Organizations as each device user last received them. Rows are keyed by user_id and the remote
 * organization id, so the same organization may be stored once per user. s3_token holds the
 * token's JSON text.
 */
public class OrgsTable extends DbHelper.Table {

    private static final String[] MODEL_PROJECTION = new String[]{
            "remote_id",
            "name",
            "owner_user_id",
            "owner_user_name",
            "pro_status",
            "is_active_for_user"
    };

    @Override
    public String getName() {
        return "organizations";
    }

    @Override
    public String getSqlCreateEntries() {
        return "CREATE TABLE " + getName() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id INTEGER, " +
                "name TEXT, " +
                "s3_token TEXT, " +
                "owner_user_id INTEGER, " +
                "owner_user_name TEXT, " +
                "user_id INTEGER, " +
                "is_active_for_user INTEGER, " +
                "pro_status INTEGER)";
    }

    private Organization makeOrganizationFromCursor(Cursor cursor) {
        return new Organization(cursor.getLong(cursor.getColumnIndex("remote_id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getLong(cursor.getColumnIndex("owner_user_id")),
                cursor.getString(cursor.getColumnIndex("owner_user_name")),
                cursor.getInt(cursor.getColumnIndex("pro_status")),
                cursor.getInt(cursor.getColumnIndex("is_active_for_user")) == 1);
    }

    /**
     * s3_token is left out, so updating a row keeps the token stored by the last sync.
     */
    private ContentValues getValues(Organization organization) {
        ContentValues values = new ContentValues();
        values.put("remote_id", organization.getRemoteId());
        values.put("name", organization.getName());
        values.put("owner_user_id", organization.getOwnerId());
        values.put("owner_user_name", organization.getOwnerName());
        values.put("pro_status", organization.getProStatus());
        values.put("is_active_for_user", organization.isActiveForUser() ? 1 : 0);
        return values;
    }

    // Save

    public void saveOrganizationsForUser(List<Organization> organizations, long userId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        for (Organization organization : organizations) {
            ContentValues values = getValues(organization);
            values.put("user_id", userId);
            JSONObject s3Token = organization.getS3Token();
            values.put("s3_token", s3Token != null ? s3Token.toString() : null);
            db.insert(getName(), null, values);
        }
    }

    /**
     * Rewrites the current user's row of this organization, keeping its s3_token.
     */
    public void updateOrganization(Organization organization) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        db.update(getName(), getValues(organization), "remote_id =? AND user_id =? ",
                new String[]{String.valueOf(organization.getRemoteId()),
                        String.valueOf(Bitacora.session.getUserId())});
    }

    public void clearUserOrganizations(long userId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        db.delete(getName(), "user_id =? ", new String[]{String.valueOf(userId)});
    }

    // Query

    /**
     * In the order they were saved, which is the server's order. Organizations the user is no
     * longer active in are left out unless includeInactive is set.
     */
    public List<Organization> getUserOrganizations(long userId, boolean includeInactive) {
        String where = "user_id =? ";
        if (!includeInactive) {
            where += "AND is_active_for_user = 1 ";
        }
        List<Organization> organizations = new ArrayList<>();
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), MODEL_PROJECTION, where,
                new String[]{String.valueOf(userId)}, null, null, "_id");
        while (cursor.moveToNext()) {
            organizations.add(makeOrganizationFromCursor(cursor));
        }
        cursor.close();
        return organizations;
    }

    /**
     * The current user's copy of the organization, or null when it has none.
     */
    public Organization getOrganization(long remoteId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), MODEL_PROJECTION, "remote_id =? AND user_id =? ",
                new String[]{String.valueOf(remoteId), String.valueOf(Bitacora.session.getUserId())},
                null, null, null);
        Organization organization = null;
        if (cursor.moveToNext()) {
            organization = makeOrganizationFromCursor(cursor);
        }
        cursor.close();
        return organization;
    }

    /**
     * The S3 credentials stored with the current user's copy of the organization, or null when
     * there are none.
     */
    public JSONObject getS3Token(long remoteId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), new String[]{"s3_token"}, "remote_id =? AND user_id =? ",
                new String[]{String.valueOf(remoteId), String.valueOf(Bitacora.session.getUserId())},
                null, null, null);
        JSONObject token = null;
        if (cursor.moveToNext() && !cursor.isNull(0)) {
            try {
                token = new JSONObject(cursor.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return token;
    }

    /**
     * How many of the current user's organizations have exactly this name.
     */
    public int getNameCount(String name) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), new String[]{"COUNT(*)"}, "name =? AND user_id =? ",
                new String[]{name, String.valueOf(Bitacora.session.getUserId())},
                null, null, null);
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

}
