/*
 * Stores progress log fields in an extension table beside the base entry row and keeps the chain
 * of progress deltas for each measured entry consistent. Before every insert or update,
 * fixDeltasBeforeSave locates the log's neighbours among the logs of the same entry, ordered by
 * stored progress, sets its own delta and rewrites the next log's delta. After saving,
 * OpenEntryTable recalculates the referenced entry's progress.
 */
package com.minelix.bitacora.project.progress;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.open.OpenEntryTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;

import java.util.ArrayList;
import java.util.List;

public class ProgresslogTable extends ProjectEntryExtensionTable {

    @Override
    protected String getComplementSqlCreateEntries() {
        return "project_entry_id INTEGER, progress INTEGER, progress_delta INTEGER ";
    }

    @Override
    protected String[] getComplementProjection() {
        return new String[] {"project_entry_id", "progress", "progress_delta"};
    }

    @Override
    protected void completeEntryFromCursor(ProjectEntry entry, Cursor cursor) {
        Progresslog progresslog = (Progresslog)entry;
        int projectEntryColIdx = cursor.getColumnIndex("project_entry_id");
        ProjectEntryTable projectEntryTable = new ProjectEntryTable();
        // The column holds the referenced entry's local _id, unlike the JSON, which uses its
        // remote id.
        progresslog.setProjectEntry(projectEntryTable.getProjectEntry((cursor.getLong(projectEntryColIdx)), "_id"));

        int progressColIdx = cursor.getColumnIndex("progress");
        progresslog.setProgress(cursor.getInt(progressColIdx));
        int progressDeltaColIdx = cursor.getColumnIndex("progress_delta");
        progresslog.setProgressDelta(cursor.getInt(progressDeltaColIdx));
    }

    @Override
    protected ContentValues getContentValues(ProjectEntry entry) {
        ContentValues values = super.getContentValues(entry);
        Progresslog progresslog = (Progresslog)entry;
        // The referenced entry must be non-null and already saved so its local id is valid.
        values.put("project_entry_id", progresslog.getProjectEntry().getId());
        values.put("progress", progresslog.getProgress());
        values.put("progress_delta", progresslog.getProgressDelta());
        return values;
    }

    @Override
    public long insert(ProjectEntry entry) {
        Progresslog progresslog = (Progresslog)entry;
        fixDeltasBeforeSave(progresslog);
        long id = super.insert(entry);
        // Runs after the row is written so the recalculated progress includes this log.
        new OpenEntryTable().updateProgress(progresslog.getProjectEntry().getId());
        return id;
    }

    @Override
    public void update(ProjectEntry entry) {
        Progresslog progresslog = (Progresslog)entry;
        fixDeltasBeforeSave(progresslog);
        super.update(entry);
        new OpenEntryTable().updateProgress(progresslog.getProjectEntry().getId());

    }

    /**
     * Example: logs with ids 4, 7, 9 and progress 20, 50, 80; updating log 7 to 60 finds previous
     * 4 and next 9, sets its delta to 60-20=40 and log 9's delta to 80-60=20. Neighbours come from
     * the stored order, before the new value is saved.
     */
    void fixDeltasBeforeSave(Progresslog progresslog) {
        List<Long> progresslogIds = getIdsForOpenEntry(progresslog.getProjectEntry().getId());
        long nextId = -1, previousId = -1;
        // A log with an extension id is found by position; an id not in the list leaves both
        // neighbours at -1. A new log (id 0) when logs already exist takes the highest-progress
        // log as its predecessor.
        if(progresslog.getExtensionId() != 0 || progresslogIds.size() <= 0) {
            for (int i = 0; i < progresslogIds.size(); i++) {
                if(progresslogIds.get(i) == progresslog.getExtensionId()) {
                    if(i < progresslogIds.size() - 1) {
                        nextId = progresslogIds.get(i+1);
                    }
                    if(i > 0) {
                        previousId = progresslogIds.get(i-1);
                    }
                    break;
                }
            }
        }
        else {
            previousId = progresslogIds.get(progresslogIds.size()-1);
        }
        int previousProgress = getProgress(previousId);
        int nextProgress = getProgress(nextId);
        // -1 means no previous log, so the whole progress counts as the delta.
        if(previousProgress == -1) {
            progresslog.setProgressDelta(progresslog.getProgress());
        }
        else {
            progresslog.setProgressDelta(progresslog.getProgress() - previousProgress);
        }
        int myNewProgress = progresslog.getProgress();
        // When this log is being deleted, the next log's delta is measured from the previous log,
        // or from 0, as if this one were gone.
        if(progresslog.getRequestDelete()) {
            myNewProgress = previousProgress != -1 ? previousProgress : 0;
        }
        if(nextProgress != -1) {
            SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
            ContentValues values = new ContentValues();
            values.put("progress_delta", nextProgress - myNewProgress);
            // Written straight to the database rather than through update(), so the next row gets
            // no delta fix or progress recalculation of its own.
            database.update(getName(), values, "_id =? ", new String[]{String.valueOf(nextId)});
        }
    }

    /**
     * Returns -1 for ids of 0 or less and for ids with no row, which callers read as no neighbour.
     */
    int getProgress(long progresslogId) {
        int progress = -1;
        if(progresslogId <= 0) {
            return progress;
        }
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        Cursor cursor = database.query(getName(), new String[]{"progress"}, "_id =? ", new String[]{String.valueOf(progresslogId)}, null, null, null);
        if(cursor.moveToNext()) {
            progress = cursor.getInt(0);
        }
        cursor.close();
        return progress;
    }

    public List<Long> getIdsForOpenEntry(long projectEntryId) {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        // Ascending by stored progress, so neighbours are determined by progress value, not by
        // creation order.
        Cursor cursor = database.query(getName(), new String[] {"_id"}, "project_entry_id =? ", new String[]{String.valueOf(projectEntryId)}, null, null, "progress");
        while(cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    @Override
    protected byte getType() {
        return ProjectEntryType.PROGRESS;
    }

    /**
     * Collects the base entry ids of type PROGRESS for every log of the given entry and removes
     * their project relations.
     */
    public void deleteProjectRelations(long projectEntryId) {
        List<Long> progresslogIds = getIdsForOpenEntry(projectEntryId);
        if(progresslogIds.size() > 0) {
            List<Long> entryIds = new ProjectEntryTable().getProjectEntryIds(progresslogIds, getType());
            ProjectEntryProjectTable projectTable = new ProjectEntryProjectTable();
            for (Long entryId : entryIds){
                projectTable.deleteRelations(entryId);
            }
        }
    }
}
