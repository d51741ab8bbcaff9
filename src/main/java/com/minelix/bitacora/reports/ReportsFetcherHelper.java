/*
 * Builds SQL fragments shared by the report fetchers. These are a FROM clause joining an extension
 * table's entries to project links, progress logs, open entries and project entries; a project
 * filter; and day-range conditions. The methods return text and add bound values to the caller's
 * argument list, so callers must append the pieces in the same order their placeholders appear in
 * the final query.
 */
package com.minelix.bitacora.reports;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.open.OpenEntryTable;
import com.minelix.bitacora.project.progress.ProgresslogTable;
import com.minelix.bitacora.util.DayUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportsFetcherHelper {

    /**
     * Returns the list that Bitacora.projectsHolder holds; getProjectFilterQuery uses it when no
     * list is given.
     */
    public List<Project> getActiveProjects() {
        return Bitacora.projectsHolder.getProjects();
    }

    public String getFullyJoinedProjectEntriesFrom(ProjectEntryExtensionTable extensionTable) {

        // Expects the extension table's joined FROM clause to expose the entry as alias e. The
        // aliases pep, pr, oe and pre defined here are the ones that the sum expressions and day
        // conditions refer to.
        return extensionTable.getJoinedFrom()
                + " LEFT JOIN " + new ProjectEntryProjectTable().getName() + " pep ON pep.project_entry_id = e._id"
                + " LEFT JOIN " + new ProgresslogTable().getName() + " pr ON pr.project_entry_id = e._id"
                + " LEFT JOIN " + new OpenEntryTable().getName() + " oe ON oe.project_entry_id = e._id"
                + " LEFT JOIN " + new ProjectEntryTable().getName() + " pre ON pre.extension_id = pr._id AND pre.extension_type = 4";
    }

    public SqlQuery getProjectFilterQuery(ProjectEntryExtensionTable extensionTable, List<Project> projects) {

        // A null list means all projects from getActiveProjects. An empty list yields an empty
        // query and no args, which the caller has to handle before adding the result to a WHERE
        // clause.
        if (projects == null) {
            projects = getActiveProjects();
        }

        String query = "";
        List<String> args = new ArrayList<>();

        if (projects.size() > 0) {
            query += "(";

            boolean first = true;
            for (Project project : projects) {

                SqlQuery entriesQuery = extensionTable.getProjectQuery(project, "pep.project_id");
                query += (first ? "" : " OR ") + entriesQuery.query;
                args.addAll(entriesQuery.args);
                first = false;
            }

            query += ")";
        }

        return new SqlQuery(query, args);
    }

    // timescope: 0 = today, 1 = current week, 2 = current month, anything else = no day limit
    public String addTimescopeToWhereClause(String query, List<String> args, int timescope) {

        if (timescope == Timescope.DAY) {

            // Today is passed as both bounds, so the range covers a single day.
            query = addMinAndMaxDayToWhereClause(query, args, DayUtils.getToday(), DayUtils.getToday());
        }
        else if (timescope == Timescope.MONTH || timescope == Timescope.WEEK) {

            query = addMinAndMaxDayToWhereClause(
                    query,
                    args,
                    timescope == Timescope.WEEK ? DayUtils.getFirstDayOfCurrentWeek() : DayUtils.getFirstDayOfCurrentMonth(),
                    timescope == Timescope.WEEK ? DayUtils.getLastDayOfCurrentWeek() : DayUtils.getLastDayOfCurrentMonth());
        }

        return query;
    }

    public String addMinAndMaxDayToWhereClause(String query, List<String> args, int minDay, int maxDay) {

        // Values are added in the order min, min, max, max to match the four placeholders below.
        args.add(String.valueOf(minDay));
        args.add(String.valueOf(minDay));
        args.add(String.valueOf(maxDay));
        args.add(String.valueOf(maxDay));

        // The incoming query is wrapped in parentheses so that an OR inside it cannot bind to the
        // new conditions. Each bound uses pre.day when a linked project entry exists and e.day
        // otherwise.
        query = "(" + query + ") AND ("
                + "(pre.day IS NOT NULL AND pre.day >=?) OR (pre.day IS NULL AND e.day >= ?))"
                + " AND "
                + "((pre.day IS NOT NULL AND pre.day <=?) OR (pre.day IS NULL AND e.day <= ?))";

        return query;
    }
}
