/*
 * Gives the autocomplete adapter a cursor over the local users table with one column, userdata,
 * holding distinct "name [email]" strings sorted alphabetically.
 */
package com.minelix.bitacora.user;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;

import java.util.ArrayList;

public class UserCursorProvider implements CursorAutocompleteAdapter.CursorProvider
{
	@Override
	public Cursor getCursor( CursorAutocompleteAdapter adapter )
	{
		SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        SqlQuery qry = new SqlQuery();
        // SQLite's || concatenation: a row with a null name or email yields a null userdata.
        qry.query = "SELECT (u.name || ' [' || u.email || ']') as userdata FROM " +
        		(new UserTable().getName()) + " u ";
        // No placeholders are used and the adapter argument is not consulted, so every user is
        // returned unfiltered.
        qry.args = new ArrayList<String>();

        // GROUP BY collapses rows with the same name and email into one.
        qry.query += " GROUP BY userdata ORDER BY userdata";

        return db.rawQuery( qry.query, qry.args.toArray( new String [qry.args.size()] ) );
	}
}
