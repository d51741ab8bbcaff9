/*
 * Builds DayLogs by querying the entries table for either one project or every project held for
 * the current organization. The chosen project list and a where clause go to
 * ProjectEntryTable.getFullEntryQuery. The where clause selects either closed entries of exactly
 * one day, or open, unfinished entries up to that day. The resulting cursor is wrapped in a
 * DayLog, and the DayLog's holder must close it.
 */
package com.minelix.bitacora.project.daylog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;

import java.util.ArrayList;
import java.util.List;

public class DayLogProvider {
    public DayLog getDayLog(long orgId, Project project, int day, boolean isOpenEntry, boolean isOwn) {
        DayLog dayLog;

        // A project id of -1 selects every project of the organization instead of that single
        // project.
        if (project.getId() == -1) {
            dayLog = getDayLog(orgId, day, isOpenEntry, isOwn);
        } else {
            List<Project> projects = new ArrayList<>();
            projects.add(project);
            dayLog = getDayLog(projects, day, isOpenEntry, isOwn);
        }

        return dayLog;
    }

    public DayLog getDayLog(long orgId, int day, boolean isOpenEntry, boolean isOwn) {
        List<Project> projects = new ArrayList<>();
        // Only the configured organization's projects are held in memory; any other orgId leaves
        // the list empty and the result null.
        if (Bitacora.configuration.getOrganizationId() == orgId) {
            projects.addAll(Bitacora.projectsHolder.getProjects());
        }

        return getDayLog(projects, day, isOpenEntry, isOwn);
    }

    public DayLog getDayLog(List<Project> projects, int day, boolean isOpenEntry, boolean isOwn) {
        // Returns null rather than an empty DayLog, so callers must handle null.
        if (projects.size() == 0) {
            return null;
        }

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

        ProjectEntryTable table = new ProjectEntryTable();
        SqlQuery whereClause = new SqlQuery();

        // Open entries match every day up to and including the given one (day 12 matches entries
        // of day 3 and day 12); other entries must fall on that exact day.
        whereClause.query = "e.day" + (isOpenEntry ? " <=? " : " =? ");
        whereClause.args = new ArrayList<>();
        whereClause.args.add(String.valueOf(day));

        if (isOpenEntry) {
            // An entry counts as open when it has a progressive value and its progress is still
            // below 100.
            whereClause.query += "AND oe.progressive IS NOT NULL ";
            whereClause.query += "AND oe.progress <? ";
            whereClause.args.add("100");
            if (isOwn) {
                // Limits open entries to those assigned to the signed-in user.
                whereClause.query += "AND e.assignee_id = " + Bitacora.session.getUserId() + " ";
            }
        }
        else {
            // Closed entries are those without a progressive value.
            whereClause.query += "AND oe.progressive IS NULL ";
        }

        // we need to filter the entries out based on deletion
        whereClause.query += "AND e.request_delete =? ";
        whereClause.args.add("0");

        SqlQuery query = table.getFullEntryQuery(projects, whereClause);
        // Sorted by day, then creation time, so cursor positions and adapter rows follow
        // chronological order.
        query.query += " ORDER BY e.day ASC, ";
        query.query += "e.created_at ASC ";

        // The cursor stays open inside the returned DayLog until its close is called.
        Cursor cursor = db.rawQuery(query.query, query.args.toArray(new String[query.args.size()]));

        return new DayLog(day, cursor);
    }
}
