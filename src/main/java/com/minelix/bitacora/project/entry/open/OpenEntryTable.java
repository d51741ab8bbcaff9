package com.minelix.bitacora.project.entry.open;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.progress.ProgresslogTable;

/**
 * One row per open entry, keyed by the entry's local _id; an entry without a row is not open.
 * Queries join it as "oe" on oe.project_entry_id = e._id and take a NULL oe.progressive for "not
 * open", so open rows always have progressive set.
 */
public class OpenEntryTable extends DbHelper.Table {

    /**
     * Columns read with an entry; the start day is the entry's own day.
     */
    public static final String[] PROJECTION = new String[]{
            "progressive",
            "progress",
            "end_day"
    };

    @Override
    public String getName() {
        return "open_entries";
    }

    @Override
    public String getSqlCreateEntries() {
        return "CREATE TABLE " + getName() + " (" +
                "project_entry_id INTEGER PRIMARY KEY, " +
                "progressive INTEGER, " +
                "progress INTEGER, " +
                "end_day INTEGER)";
    }

    /**
     * Writes the row of an open entry, replacing the previous one, and removes it when the entry
     * is not open.
     */
    public void saveOpenEntry(long projectEntryId, OpenState openState) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        if (openState.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("project_entry_id", projectEntryId);
            values.put("progressive", openState.isProgressive() ? 1 : 0);
            values.put("progress", openState.getProgress());
            values.put("end_day", openState.getEndDay());
            db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.delete(getName(), "project_entry_id =? ", new String[]{String.valueOf(projectEntryId)});
        }
    }

    /**
     * Sets the entry's progress to the highest of its remaining progress logs, or 0 when it has
     * none. A deleted log has already lost its extension row when this runs.
     */
    public void updateProgress(long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        String[] whereArgs = new String[]{String.valueOf(projectEntryId)};
        Cursor cursor = db.query(new ProgresslogTable().getName(), new String[]{"MAX(progress)"},
                "project_entry_id =? ", whereArgs, null, null, null);
        int progress = 0;
        if (cursor.moveToNext()) {
            progress = cursor.getInt(0);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("progress", progress);
        db.update(getName(), values, "project_entry_id =? ", whereArgs);
    }

}
