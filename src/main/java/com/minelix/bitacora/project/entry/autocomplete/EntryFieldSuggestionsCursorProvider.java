/*
 * Builds the suggestion query for one entry field across several extension tables and runs it.
 * Each table that yields a query adds a SELECT of the field and updated_at, and these are joined
 * by UNION. The combined result is grouped into one row per distinct value, newest first, then
 * sorted by value. It returns null, so the adapter shows no suggestions, when the database is
 * unavailable or no table produced a query.
 */
package com.minelix.bitacora.project.entry.autocomplete;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;

import java.util.ArrayList;
import java.util.List;

public class EntryFieldSuggestionsCursorProvider implements CursorAutocompleteAdapter.CursorProvider {

    ProjectEntryTable.SqlFieldQueryOptions options;
    List<ProjectEntryExtensionTable> tables;

    public EntryFieldSuggestionsCursorProvider(ProjectEntryTable.SqlFieldQueryOptions options, List<ProjectEntryExtensionTable> tables) {
        this.options = options;
        this.tables = tables;
    }

    @Override
    public Cursor getCursor(CursorAutocompleteAdapter adapter) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        if(db != null) {
            List<String> args = new ArrayList<>();
            String query = "";
            boolean existsTables = false;
            for(ProjectEntryExtensionTable table : this.tables) {

                SqlQuery sqlQuery = table.getEntryFieldUpdatedAtPairQuery(this.options);
                if(sqlQuery != null) {
                    // Only tables after the first are prefixed with UNION, so tables A, B and C
                    // give "A UNION B UNION C". A table that returns null is skipped without
                    // leaving a stray UNION behind.
                    String unionClause = existsTables ? " UNION " : "";
                    existsTables = true;
                    query += unionClause + sqlQuery.query;
                    args.addAll(sqlQuery.args);
                }
            }

            if(existsTables) {
                // Applies to the whole union, so a value found in several tables appears once.
                query += " GROUP BY " + options.fieldName + " ORDER BY updated_at DESC, " + options.fieldName;
                // Args must follow placeholder order: each table's args, extraArgs included, in
                // table order.
                return db.rawQuery(query, args.toArray(new String[args.size()]));
            }
        }
        return null;
    }
}
