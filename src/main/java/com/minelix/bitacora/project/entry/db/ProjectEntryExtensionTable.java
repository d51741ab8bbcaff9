/*
 * Base for the per-type extension tables of project entries; the table name ends in the type byte
 * that getType returns. Every table shares project_id and sublocation, and subclasses add their
 * own columns, projection and cursor reading. Reads, updates and deletes find a row by _id equal
 * to the entry's extension id. For field suggestions, getEntryFieldQuery builds an access-limited
 * WHERE clause with its arguments. getEntryFieldUpdatedAtPairQuery wraps that clause in a SELECT
 * over getJoinedFrom. That join aliases entries as e and tags as t, so the clause can test
 * e.author_id, e.remote_id and t.remote_id.
 */
package com.minelix.bitacora.project.entry.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.tag.TagTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class ProjectEntryExtensionTable extends DbHelper.Table {

    public static final String[] BASE_PROJECTION = new String[] { "project_id" , "sublocation" };

    protected abstract String getComplementSqlCreateEntries();

    protected abstract String[] getComplementProjection();

    protected abstract void completeEntryFromCursor(ProjectEntry entry, Cursor cursor);

    protected abstract byte getType();

    @Override
    public String getName() {
        return "project_entry_extension_" + getType();
    }

    @Override
    public String getSqlCreateEntries() {
        // The shared columns come first and the subclass column definitions are appended after
        // sublocation.
        return "CREATE TABLE " + getName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, project_id INTEGER, sublocation INTEGER, " + getComplementSqlCreateEntries() + ")";
    }

    /**
     * Base columns first, then the subclass's columns. completeEntry finds project_id and
     * sublocation by name, so it does not depend on this order.
     */
    public String[] getProjection() {
        String[] complementProjection = getComplementProjection();
        ArrayList<String> projection = new ArrayList<>();
        projection.addAll(Arrays.asList(BASE_PROJECTION));
        projection.addAll(Arrays.asList(complementProjection));
        return projection.toArray(new String[projection.size()]);
    }

    protected ContentValues getContentValues(ProjectEntry entry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("project_id", entry.getProjectId());
        contentValues.put("sublocation", entry.getSublocation());
        return contentValues;
    }

    /**
     * If no row has the entry's extension id, the entry is left as it was; the cursor is closed
     * either way.
     */
    protected void completeEntry(ProjectEntry entry) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), getProjection(), "_id =? ", new String[] { String.valueOf(entry.getExtensionId()) }, null, null, null);
        if(cursor.moveToNext()) {
            entry.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
            entry.setSublocation(cursor.getString(cursor.getColumnIndex("sublocation")));
            completeEntryFromCursor(entry, cursor);
        }
        cursor.close();
    }

    /**
     * Compares the column with the project's local id from getId, not its remote id.
     */
    public SqlQuery getProjectQuery(Project project, String column) {
        SqlQuery result = new SqlQuery();
        result.query = column + " = ?";
        result.args = new ArrayList<>();
        result.args.add(String.valueOf(project.getId()));
        return result;
    }

    /**
     * Returns null when getEntryFieldQuery finds no projects, so callers such as the union builder
     * can skip this table. updated_at is left unqualified and comes from whichever joined table
     * has that column.
     */
    public SqlQuery getEntryFieldUpdatedAtPairQuery(ProjectEntryTable.SqlFieldQueryOptions options) {
        SqlQuery sqlQuery = getEntryFieldQuery(options);
        if(sqlQuery == null) {
            return null;
        }
        SqlQuery result = new SqlQuery();
        result.query = " SELECT " + options.fieldName + (options.altFieldName == null ? "" : " AS " + options.altFieldName) + ", " + "updated_at" + getJoinedFrom() + " WHERE " + sqlQuery.query;
        result.args = new ArrayList<>(sqlQuery.args);
        return result;
    }

    public SqlQuery getEntryFieldQuery(ProjectEntryTable.SqlFieldQueryOptions options) {

        // A null project list is filled from the projects holder and stored back into the options,
        // so later tables given the same options reuse that list.
        if(options.projects == null) {
            options.projects = new ArrayList<>(Bitacora.projectsHolder.getProjects());
        }

        if(options.projects.size() == 0) {
            return null;
        }

        // The access filter narrows allowedProjects in place; draftProjects ends up holding the
        // projects it removed.
        List<Project> allowedProjects = new ArrayList<>(options.projects);
        List<Project> draftProjects = new ArrayList<>(allowedProjects);
        new AccessTable().filterProjectsByAccess(allowedProjects, 2);
        draftProjects.removeAll(allowedProjects);

        // Allowed projects match on project id alone. The remaining projects also need the entry
        // to be authored by the session user, or its remote id to be an assigned entry, or one of
        // its tags to be an assigned tag. Arguments are added in placeholder order: allowed ids,
        // other ids, user id, entry ids, then tag ids.
        String result = "( ";
        List<String> args = new ArrayList<>();

        if(allowedProjects.size() > 0) {
            result += "( " + options.projectIdColumn + " IN (" + makePlaceholdersForSqlIn(allowedProjects.size()) + ")) ";
            args.addAll(getProjectIds(allowedProjects));
        }
        if(draftProjects.size() > 0) {
            result += allowedProjects.size() > 0 ? " OR " : "";
            result += " ( " + options.projectIdColumn + " IN (" + makePlaceholdersForSqlIn(draftProjects.size()) + ") ";
            args.addAll(getProjectIds(draftProjects));
            result += " AND (e.author_id =? ";
            args.add(String.valueOf(Bitacora.session.getUserId()));
            String [] remoteIds = new AccessTable().getAssignedProjectEntries();
            if(remoteIds.length > 0) {
                result += " OR e.remote_id IN (" + makePlaceholdersForSqlIn(remoteIds.length) + ")";
                Collections.addAll(args, remoteIds);
            }
            remoteIds = new AccessTable().getAssignedTags();
            if(remoteIds.length > 0) {
                result += " OR t.remote_id IN (" + makePlaceholdersForSqlIn(remoteIds.length) + ")";
                Collections.addAll(args, remoteIds);
            }
            result += "))";
        }
        result += ")";
        // Rows whose field is NULL are left out, so no empty suggestion appears.
        if(options.fieldName != null) {
            result += " AND " + options.fieldName + " NOT NULL";
        }
        // The caller's extra condition goes into each query, so every part of a union obeys it.
        if(options.extraQuery != null) {
            result += " AND " + options.extraQuery;
        }
        // Extra arguments go last, matching extraQuery, which is also appended last; any
        // placeholders inside extraQuery must therefore come after all others.
        if(options.extraArgs != null) {
            args.addAll(options.extraArgs);
        }

        return new SqlQuery(result, args);
    }

    /**
     * Local ids as strings, in list order, so they line up with the IN placeholders.
     */
    private List<String> getProjectIds(List<Project> projectList) {
        List<String> idList = new ArrayList<>();
        for(int i = 0; i < projectList.size(); i++) {
            idList.add(String.valueOf(projectList.get(i).getId()));
        }
        return idList;
    }

    /**
     * LEFT JOINs keep extension rows that have no entry or no tag. An entry with several tags
     * yields one row per tag.
     */
    public String getJoinedFrom() {
        return " FROM " + getName() + " ext " +
                " LEFT JOIN " + new ProjectEntryTable().getName() + " e " +
                " ON (e.extension_id = ext._id AND e." +
                "extension_type = " + getType() + ")" +
                " LEFT JOIN " + new TagTable().getName() + " t " +
                " ON t.project_entry_id = e._id ";
    }

    /**
     * A pending delete removes the row; otherwise the row is overwritten with getContentValues.
     */
    public void update(ProjectEntry projectEntry) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        if(projectEntry.getRequestDelete()) {
            db.delete(getName(), "_id =? ", new String[]{String.valueOf(projectEntry.getExtensionId())});
        }
        else {
            db.update(getName(), getContentValues(projectEntry), "_id =? ", new String[]{String.valueOf(projectEntry.getExtensionId())});
        }
    }

    /**
     * Returns the new row id, or -1 if SQLite fails to insert.
     */
    public long insert(ProjectEntry projectEntry) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        return db.insert(getName(), null, getContentValues(projectEntry));
    }
}
