/*
 * Maps User objects to the local "users" SQLite table, keyed for sync by the unique remote_id.
 * saveUser writes a user by trying an insert and falling back to an update on conflict. The
 * lookups by remote id, by email plus password and by email read the PROJECTION columns and build
 * users through getUser(Cursor). All of them use the shared database from Bitacora.dbHelper, and
 * each lookup closes its cursor before returning.
 */
package com.minelix.bitacora.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;

public class UserTable extends DbHelper.Table
{
    /**
     * Must contain every column getUser(Cursor) reads by name.
     */
    public static final String[] PROJECTION = new String[]{ "remote_id", "name", "email", "password_digest",
                                                            "email_confirmed", "subscription_status",
                                                            "default_locale"};

	@Override
	public String getName()
	{
		return "users";
	}
	
	@Override
	public String getSqlCreateEntries()
	{
		// _id is local; the UNIQUE remote_id is what makes a second save of the same user
		// conflict. email is not unique, so several rows may share one.
		return "CREATE TABLE " + getName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_id INTEGER UNIQUE," +
                "name TEXT, email TEXT, password_digest TEXT, email_confirmed INTEGER, subscription_status INTEGER, default_locale TEXT )";
	}

    public void saveUser( User user )
    {
        ContentValues values = new ContentValues();
        values.put( "remote_id", user.getId() );
        values.put( "email", user.getEmail() );
        values.put( "name", user.getName() );
        // Put only when present, so saving a synced user with no digest keeps a stored digest on
        // update; on first insert the column stays NULL.
        if ( user.getPasswordDigest() != null )
            values.put( "password_digest", user.getPasswordDigest() );
        values.put( "email_confirmed", user.getEmailConfirmed() );
        values.put( "subscription_status", user.getSubscriptionStatus() );
        values.put( "default_locale", user.getDefaultLocale() );

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        // CONFLICT_IGNORE leaves the existing row and returns -1 when remote_id is taken, so the
        // same values are then written by update; saving user 7 twice inserts once and updates
        // once.
        long rowid = db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE );
        if ( rowid == -1 ) {
            db.update( getName(), values, "remote_id =? ",
                       new String[]{String.valueOf( user.getId() )} );
        }
    }

    public User getUser( long remoteId )
    {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        String selection = "remote_id =? ";
        String [] selectionArgs = new String [] {String.valueOf( remoteId )};
        Cursor cursor = db.query( getName(), PROJECTION, selection, selectionArgs, null, null,
                                  null, null);
        User user = null;
        // remote_id is unique, so at most one row matches; null when none does.
        if ( cursor.moveToNext() ) {
            user = getUser( cursor );
        }
        cursor.close();
        return user;
    }

    public User getUser( String email, String password )
    {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        String selection = "email =? ";
        String [] selectionArgs = new String [] {String.valueOf( email )};
        Cursor cursor = db.query( getName(), PROJECTION, selection, selectionArgs, null, null,
                null, null);
        // Every row with that email is tried until one digest validates; rows without a digest
        // never match, and null is returned if none does.
        while ( cursor.moveToNext() ) {
            User user = getUser( cursor );
            if ( user.validatePassword( password ) ){
                // Closed before the early return, because the close after the loop is skipped.
                cursor.close();
                return user;
            }
        }
        cursor.close();
        return null;
    }

    public User getUserByEmail( String email )
    {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        String selection = "email =? ";
        String [] selectionArgs = new String [] {String.valueOf( email )};
        Cursor cursor = db.query( getName(), PROJECTION, selection, selectionArgs, null, null,
                null, null);
        // Returns the first of possibly several rows sharing the email; no ORDER BY is given, so
        // which row comes first is not specified.
        if ( cursor.moveToFirst() ) {
            User user = getUser( cursor );
            cursor.close();
            return user;
        }
        cursor.close();
        return null;
    }

    /**
     * The caller positions the cursor on a row holding the PROJECTION columns; the cursor is
     * neither moved nor closed here.
     */
    public User getUser( Cursor cursor )
    {
        return new User( cursor.getLong( cursor.getColumnIndex( "remote_id" ) ),
                         cursor.getString( cursor.getColumnIndex( "name" ) ),
                         cursor.getString( cursor.getColumnIndex( "email" ) ),
                         cursor.getString( cursor.getColumnIndex( "password_digest" ) ),
                         cursor.getInt( cursor.getColumnIndex( "email_confirmed" ) ),
                         cursor.getInt( cursor.getColumnIndex( "subscription_status" ) ),
                         cursor.getString( cursor.getColumnIndex( "default_locale" ) )  );
    }
}
