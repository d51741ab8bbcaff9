/*
 * Wraps one day's query cursor of project entries and hands the entries out by position. Each row
 * is converted through the shared ProjectEntryTable the first time it is asked for, then kept in a
 * sparse array. DayLogProvider builds it and DayLogAdapter reads it.
 */
package com.minelix.bitacora.project.daylog;

import android.database.Cursor;
import android.util.SparseArray;

import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;

public class DayLog {
    static ProjectEntryTable table = new ProjectEntryTable();

    int day;
    Cursor entriesCursor;
    SparseArray<ProjectEntry> entries = new SparseArray<>();

    public DayLog(int day, Cursor entriesCursor) {
        this.day = day;
        this.entriesCursor = entriesCursor;
    }

    public int getDay() {
        return day;
    }

    public int size() {
        return entriesCursor.getCount();
    }

    /**
     * The cursor is moved only when the position is not cached, so repeated calls for one position
     * return the same object.
     */
    public ProjectEntry getEntry(int position) {
        ProjectEntry entry = entries.get(position);
        if (entry == null) {
            entriesCursor.moveToPosition(position);
            entry = table.getEntryFromCursor(entriesCursor);
            entries.put(position, entry);
        }

        return entry;
    }

    /**
     * Closes the cursor, after which size and uncached getEntry calls can no longer read it.
     */
    public void close() {
        entriesCursor.close();
    }
}
