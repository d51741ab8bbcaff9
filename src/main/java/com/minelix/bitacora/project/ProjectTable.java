/*
 * Stores projects in a local SQLite table, each row tied to an organization by organization_id.
 * Saving matches an incoming project to a row by local id, then remote id, then name within the
 * organization. It then updates that row or inserts a new one, writing the row id back into the
 * Project. Server sync first detaches the organization's rows whose remote ids are missing from
 * the server list by setting organization_id to 0, then saves each listed project. Queries read
 * rows through one projection into Project objects.
 */
package com.minelix.bitacora.project;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectTable extends DbHelper.Table {

    /**
     * organization_id is not in this projection, so it can only be read through
     * findOrganizationIdForProjectId.
     */
    public static final String[] MODEL_PROJECTION = new String[]{
            "_id",
            "name",
            "remote_id",
            "last_entry_updated_at"

    };

    @Override
    public String getName() {
        return "projects";
    }

    @Override
    public String getSqlCreateEntries() {
        // _id is the only key, so the CONFLICT_IGNORE insert has no other column to conflict on.
        // Duplicate remote ids or names are avoided only by the lookups in
        // saveProjectForOrganization.
        return "CREATE TABLE " + getName() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "remote_id INTEGER," +
                "name TEXT, " +
                "organization_id INTEGER," +
                "last_entry_updated_at INTEGER)";
    }

    private String[] getModelProjection() {
        return MODEL_PROJECTION;
    }

    private Project makeProjectFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        long remote_id = cursor.getLong(cursor.getColumnIndex("remote_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        long last_entry_updated_at = cursor.getLong(cursor.getColumnIndex("last_entry_updated_at"));
        return new Project(id, remote_id, name, last_entry_updated_at);
    }

    private ContentValues getValues(Project project) {
        ContentValues contentValues = new ContentValues();
        // remote_id is written only when positive, so saving a local-only project never clears a
        // remote id already on its row. A new local-only row gets NULL, which getLong reads back
        // as 0.
        if (project.getRemoteId() > 0) {
            contentValues.put("remote_id", project.getRemoteId());
        }
        contentValues.put("name", project.getName());
        contentValues.put("last_entry_updated_at", project.getLastEntryUpdatedAt());
        return contentValues;
    }

    // Save

    public void saveProjectForOrganization(Project project, long organizationId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        ContentValues values = getValues(project);
        values.put("organization_id", organizationId);

        Project existingProject = null;
        // Lookup order: local id, then remote id in any organization, then exact name in this
        // organization. The name fallback lets a local row named Site A with no remote id take
        // remote id 42 from the server copy instead of gaining a twin.
        if (project.getId() > 0) {
            existingProject = findProjectWithId(project.getId());
        } else {
            if (project.getRemoteId() > 0) {
                existingProject = findProjectWithRemoteId(project.getRemoteId());
                if (existingProject == null) {
                    existingProject = findProjectWithName(project.getName(), organizationId);
                }
            } else {
                existingProject = findProjectWithName(project.getName(), organizationId);
            }
        }
        if (existingProject == null) {
            // insertWithOnConflict returns -1 when nothing is inserted, so only a positive id is
            // written back, and only for a project without an id. A project whose id has no row
            // keeps that id after a new row is inserted.
            long inserted_id = db.insertWithOnConflict(getName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (project.getId() == 0 && inserted_id > 0 ) {
                project.setId(inserted_id);
            }
        } else {
            String whereClause = "_id =? ";
            String whereArgs[] = new String[] {String.valueOf(existingProject.getId())};
            db.update(getName(), values, whereClause, whereArgs);
            // The matched row becomes this project's row, so the in-memory object now points at
            // it.
            project.setId(existingProject.getId());
        }
    }

    // WS update

    public void updateProjectsForOrganization(List<Project> projects, long organization_id) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

        // set organization_id = 0 for remote projects of this organization missing from the list
        ContentValues contentValues = new ContentValues();
        contentValues.put("organization_id", 0);
        String where = "organization_id =?  AND remote_id >? ";
        if (projects.size() > 0) {
            String placeholders = makePlaceholdersForSqlIn(projects.size());
            where += " AND remote_id NOT IN (" + placeholders + ")";
        }

        // Arguments must follow the placeholder order: the organization id, then 0 for remote_id
        // >, then each remote id for the IN list. Example: organization 5 with rows for remote ids
        // 1, 2 and 3 and a list of 1 and 3 gives arguments 5, 0, 1 and 3, so row 2 moves to
        // organization 0. Rows with NULL remote_id fail remote_id > 0 and keep their organization.
        // An empty list has no IN clause and detaches every remote row of the organization.
        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(String.valueOf(organization_id));
        whereArgs.add("0");
        for (Project project: projects) {
            whereArgs.add(String.valueOf(project.getRemoteId()));
        }
        db.update(getName(), contentValues, where,
                whereArgs.toArray(new String[whereArgs.size()]));

        // Remote-id lookup is not limited to the organization, so a listed project stored under
        // another organization is moved here rather than duplicated.
        for (Project project: projects) {
            saveProjectForOrganization(project, organization_id);
        }
    }

    /**
     * Changes only remote_id on the row with that local id, leaving other columns as they are.
     */
    public void updateRemoteId(long id, long remoteId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        ContentValues values = new ContentValues();
        values.put("remote_id", remoteId);
        String where = "_id =? ";
        String whereArgs[] = new String[]{String.valueOf(id)};
        db.update(getName(), values, where, whereArgs);
    }


    // Query projects

    public List<Project> getProjectsForOrganization(long organization_id) {
        // Only rows attached to this organization are returned, so detached rows appear only when
        // asking for organization 0.
        List<Project> projects = new ArrayList<>();
        Cursor cursor = getCursorForQuery("organization_id =? ",
                new String[]{String.valueOf(organization_id)});
        while (cursor.moveToNext()) {
            projects.add(makeProjectFromCursor(cursor));
        }
        cursor.close();
        return projects;
    }

    /**
     * Returns the first matching row from any organization, or null when none matches.
     */
    public Project findProjectWithRemoteId(long project_remote_id) {
        Cursor cursor = getCursorForQuery("remote_id =? ", new String[]{String.valueOf(project_remote_id)});
        if (cursor.moveToNext()) {
            Project project = makeProjectFromCursor(cursor);
            cursor.close();
            return project;
        }
        cursor.close();
        return null;
    }

    public Project findProjectWithId(long project_id) {
        Cursor cursor = getCursorForQuery("_id =? ", new String[]{String.valueOf(project_id)});
        if (cursor.moveToNext()) {
            Project project = makeProjectFromCursor(cursor);
            cursor.close();
            return project;
        }
        cursor.close();
        return null;
    }

    /**
     * The name match is exact and case-sensitive within one organization, and the first match
     * wins.
     */
    private Project findProjectWithName(String name, long organizationId) {
        Cursor cursor = getCursorForQuery("name =? AND organization_id =? ", new String[]{name, String.valueOf(organizationId)});
        if (cursor.moveToNext()) {
            Project project = makeProjectFromCursor(cursor);
            cursor.close();
            return project;
        }
        cursor.close();
        return null;
    }

    private Cursor getCursorForQuery(String where, String[] whereArgs) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        return db.query(getName(), getModelProjection(), where, whereArgs, null, null, null);
    }

    /**
     * Returns -1 when no row has that id; a detached row returns 0.
     */
    public long findOrganizationIdForProjectId(long project_id) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor cursor = db.query(getName(), new String[]{"organization_id"},
                "_id =? ", new String[]{String.valueOf(project_id)}, null, null, null);
        if (cursor.moveToNext()) {
            long organization_id = cursor.getLong(0);
            cursor.close();
            return organization_id;
        }
        cursor.close();
        return -1;
    }

}
