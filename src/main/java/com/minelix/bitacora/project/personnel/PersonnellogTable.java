/*
 * Maps Personnellog fields to the six columns of its extension table. It reads a cursor row into
 * an entry, builds ContentValues for writing, and supplies the projection and column definitions,
 * which must list the same names. Unset values are stored as SQL NULL and read back as whatever
 * the entry already holds.
 */
package com.minelix.bitacora.project.personnel;

import android.content.ContentValues;
import android.database.Cursor;

import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;

public class PersonnellogTable extends ProjectEntryExtensionTable
{
    @Override
    protected void completeEntryFromCursor(ProjectEntry entry, Cursor cursor) {
        // The entry must be a Personnellog, or this cast throws ClassCastException.
        Personnellog pl = (Personnellog) entry;
        pl.setName(cursor.getString(cursor.getColumnIndex("name")));
        // A NULL column is skipped, leaving the entry's current value in place, which is -1 on a
        // freshly constructed Personnellog.
        if(!cursor.isNull(cursor.getColumnIndex("entrance")))
            pl.setEntrance(cursor.getInt(cursor.getColumnIndex("entrance")));
        if(!cursor.isNull(cursor.getColumnIndex("exit")))
            pl.setExit(cursor.getInt(cursor.getColumnIndex("exit")));
        if(!cursor.isNull(cursor.getColumnIndex("minutes")))
            pl.setMinutes(cursor.getInt(cursor.getColumnIndex("minutes")));
        if(!cursor.isNull(cursor.getColumnIndex("salary")))
            pl.setSalary(cursor.getLong(cursor.getColumnIndex("salary")));
        pl.setPaymentStatus((byte) cursor.getInt(cursor.getColumnIndex("payment_status")));
    }

    @Override
    protected ContentValues getContentValues(ProjectEntry entry) {
        ContentValues values = super.getContentValues(entry);
        Personnellog pl = (Personnellog) entry;
        values.put("name", pl.getName());
        // Follows the same rule as Personnellog.toJSON: entrance and exit are stored only outside
        // hours mode, minutes only in hours mode, and negative values become NULL.
        values.put("entrance", pl.getEntrance() >= 0 && !pl.isHours() ? pl.getEntrance() : null);
        values.put("exit", pl.getExit() >= 0 && !pl.isHours() ? pl.getExit() : null);
        values.put("minutes", pl.getMinutes() >= 0 && pl.isHours() ? pl.getMinutes() : null);
        values.put("salary", pl.getSalary() >= 0 ? pl.getSalary() : null);
        values.put("payment_status", pl.getPaymentStatus());
        return values;
    }

    @Override
    protected String[] getComplementProjection() {
        // These names must match the columns declared in getComplementSqlCreateEntries and used by
        // the read and write methods.
        return new String[] { "name", "entrance", "exit", "minutes", "salary", "payment_status" };
    }

    @Override
    protected String getComplementSqlCreateEntries()
    {
        return "name TEXT, entrance INTEGER, exit INTEGER, minutes INTEGER, salary INTEGER, payment_status INTEGER ";
    }

    @Override
    protected byte getType() {
        return ProjectEntryType.PERSONNEL;
    }
}
