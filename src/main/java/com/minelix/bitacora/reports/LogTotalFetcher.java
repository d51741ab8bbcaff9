/*
 * Computes money totals for the reports by summing priced rows from the worklog and inventory log
 * tables. The sums are limited to the projects held in Bitacora.projectsHolder and to the chosen
 * timescope. fetchIncoming and fetchOutgoing differ only in the price column and, for inventory
 * logs, in which project column is filtered. Each one builds a SELECT SUM query per table over the
 * joins from ReportsFetcherHelper and adds the two results.
 */
package com.minelix.bitacora.reports;

import android.database.Cursor;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.inventory.InventorylogTable;
import com.minelix.bitacora.project.worklog.WorklogTable;

import java.util.ArrayList;
import java.util.List;

public class LogTotalFetcher {

    ReportsFetcherHelper reportsFetcherHelper;

    public LogTotalFetcher(ReportsFetcherHelper reportsFetcherHelper) {
        this.reportsFetcherHelper = reportsFetcherHelper;
    }

    public long fetchIncoming(int timescope) {
        return fetch(true, timescope);
    }

    public long fetchOutgoing(int timescope) {
        return fetch(false, timescope);
    }

    private long fetch(boolean incoming, int timescope) {

        long fromWorklogs = fetchFromWorklogs(incoming, timescope);
        long fromInventorylogs = fetchFromInventorylogs(incoming, timescope);

        return fromWorklogs + fromInventorylogs;
    }

    private long fetchFromWorklogs(boolean incoming, int timescope) {

        return fetchFromTable(new WorklogTable(), "project_id", "quantity", incoming ? "sale_price" : "cost_price", "price_is_unit", timescope);
    }

    private long fetchFromInventorylogs(boolean incoming, int timescope) {

        return fetchFromTable(new InventorylogTable(),
                incoming ? "source_project_id" : "project_id", "quantity",
                incoming ? "sale_price" : "cost_price", "price_is_unit", timescope);
    }

    private long fetchFromTable(ProjectEntryExtensionTable extensionTable, String projectColumn, String quantityColumn, String priceColumn, String priceIsUnitColumn, int timescope) {

        List<Project> projects = Bitacora.projectsHolder.getProjects();
        // With no projects there is nothing to filter by and the IN list would be empty, so zero
        // is returned without querying.
        if (projects.size() == 0) {
            return 0;
        }

        String query = reportsFetcherHelper.getFullyJoinedProjectEntriesFrom(extensionTable);

        SqlQuery sqlQuery = new SqlQuery("", new ArrayList<String>());

        // The IN clause gets one placeholder per project, and the ids are bound in the same order.
        // The timescope step then appends its day values after them, matching the placeholders it
        // adds at the end. For example, with two projects and the week scope the args are the two
        // ids followed by four day values.
        sqlQuery.query += "ext." + projectColumn + " IN (" + ProjectEntryExtensionTable.makePlaceholdersForSqlIn(projects.size()) + ")";
        for (Project project : projects) {
            sqlQuery.args.add(String.valueOf(project.getId()));
        }

        sqlQuery.query = reportsFetcherHelper.addTimescopeToWhereClause(sqlQuery.query, sqlQuery.args, timescope);

        query += " WHERE "
                + sqlQuery.query;

        // Each row adds price times quantity when price_is_unit is 1, or the flat price when it is
        // 0. Rows with an open entry are further scaled by pr.progress_delta over 100, and rows
        // that match neither case add 0.
        String queryResult = "SUM(CASE "
                // entries without progress
                + " WHEN oe.progress IS NULL AND ext." + priceIsUnitColumn + " = 1 THEN ext." + priceColumn + " * ext." + quantityColumn + " / 100"
                + " WHEN oe.progress IS NULL AND ext." + priceIsUnitColumn + " = 0 THEN ext." + priceColumn
                // open entries
                + " WHEN oe.progress IS NOT NULL AND ext." + priceIsUnitColumn + " = 1 THEN ext." + priceColumn + " * ext." + quantityColumn + " / 100 * pr.progress_delta / 100"
                + " WHEN oe.progress IS NOT NULL AND ext." + priceIsUnitColumn + " = 0 THEN ext." + priceColumn + " * pr.progress_delta / 100"
                + " ELSE 0 END)";

        query = "SELECT " + queryResult + " " + query;

        Cursor cursor = Bitacora.dbHelper.getDatabase().rawQuery(query, sqlQuery.args.toArray(new String[sqlQuery.args.size()]));

        long result = 0L;
        // The aggregate query yields one row, so only the first row's value is read, and the
        // cursor is closed before returning.
        if (cursor.moveToNext()) {
            result = cursor.getLong(0);
        }

        cursor.close();

        return result;
    }
}
