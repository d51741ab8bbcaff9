/*
 * Link table between projects and project entries, with one row per pair; the composite primary
 * key keeps pairs unique. saveRelation ignores a conflict, so saving an existing pair changes
 * nothing. getRelations lists the project ids linked to an entry, and gives an empty list when
 * there are none. deleteRelation removes one pair, and deleteRelations clears every link of an
 * entry. All methods take the database from the shared helper on each call.
 */
package com.minelix.bitacora.project.entry.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectEntryProjectTable extends DbHelper.Table {

    @Override
    public String getName() {
        return "project_entry_projects";
    }

    @Override
    public String getSqlCreateEntries() {
        return "CREATE TABLE " + getName() + " (project_id INTEGER,project_entry_id INTEGER, PRIMARY KEY (project_id, project_entry_id))";
    }

    /**
     * Ids come back in the order SQLite returns them; no ORDER BY is given.
     */
    public List<Long> getRelations(long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), new String [] { "project_id" }, "project_entry_id =? ", new String[]{String.valueOf(projectEntryId)}, null, null, null);
        List<Long> projectIds = new ArrayList<>();
        while (cursor.moveToNext()) {
            projectIds.add(cursor.getLong(0));
        }
        cursor.close();
        return projectIds;
    }

    public void saveRelation(long projectId, long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("project_id",projectId);
        values.put("project_entry_id",projectEntryId);
        // CONFLICT_IGNORE means calling this twice for the same pair neither fails nor adds a
        // second row.
        db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteRelation(long projectId, long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        db.delete(getName(), "project_id =? AND project_entry_id =? ", new String[] { String.valueOf(projectId), String.valueOf(projectEntryId)});
    }

    public void deleteRelations(long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        db.delete(getName(), "project_entry_id =? ", new String[] { String.valueOf(projectEntryId)});
    }
}
