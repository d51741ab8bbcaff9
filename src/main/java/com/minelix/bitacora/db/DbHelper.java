/*
 * Opens or creates the SQLite database from the table list it is given. On creation it runs each
 * table's create statement in list order. On upgrade it applies, in ascending order, every
 * numbered step above the stored version. The constructor opens a writable database at once and
 * keeps it for getDatabase, so creation or upgrade happens during construction. Table is the base
 * for table definitions and offers a helper that builds placeholders for IN clauses.
 */
package com.minelix.bitacora.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

public class DbHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 5;
    public static final String DATABASE_NAME = "ProjectLogs.db";

    private SQLiteDatabase database;

    private List<Table> tables;

    public DbHelper(Context context, List<Table> tables) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // tables must be set before getWritableDatabase, because that call can invoke onCreate,
        // which iterates this list.
        this.tables = tables;
        this.database = this.getWritableDatabase();
    }

    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        for (Table table : tables)
            sqLiteDatabase.execSQL(table.getSqlCreateEntries());
    }

    /**
     * Each step is gated on oldVersion alone, so steps run cumulatively. An upgrade from 2 to 5
     * runs steps 3, 4 and 5 in that order, and a new step needs its own oldVersion check at the
     * end.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(null, "Upgrade from version " + oldVersion + " to " + newVersion);
        if (oldVersion < 2)
            upgradeVersion2(db);
        if (oldVersion < 3)
            upgradeVersion3(db);
        if (oldVersion < 4)
            upgradeVersion4(db);
        if (oldVersion < 5)
            upgradeVersion5(db);
    }

    /**
     * The same gated steps run on a downgrade. Because every check is oldVersion < n, a downgrade
     * from version 5 or higher runs none of them.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    private void upgradeVersion2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE project_entries ADD loc_longitude TEXT");
        db.execSQL("ALTER TABLE project_entries ADD loc_latitude TEXT");
    }

    private void upgradeVersion3(SQLiteDatabase db) {
        // update owner permission for projects
        db.execSQL("UPDATE access SET permission = 15 WHERE resource_type = 'Project' AND permission = 7");
    }

    public static class DbException extends Exception { }

    private void upgradeVersion4(SQLiteDatabase db) {
        // delete project entries without project entry projects
        db.execSQL("DELETE FROM project_entries WHERE _id NOT IN (SELECT " + DbContract.ProjectEntryProject.COLUMN_PROJECT_ENTRY_ID + " FROM project_entry_projects)");
    }

    private void upgradeVersion5(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE users ADD " + DbContract.User.COLUMN_DEFAULT_LOCALE + " TEXT");
    }

    public static abstract class Table {

        public abstract String getName();

        public abstract String getSqlCreateEntries();

        /**
         * Requires len of at least 1, since len 0 gives a negative initial capacity, which
         * StringBuilder rejects. For len 3 it returns "?,?,?", one placeholder per bound argument.
         */
        public static String makePlaceholdersForSqlIn(int len) {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }

    }

}
