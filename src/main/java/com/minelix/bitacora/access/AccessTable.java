/*
 * Stores per-user permission bit masks for typed resources in a local SQLite table and answers
 * access checks against them. Each row pairs a user id with a resource type, a resource id and an
 * integer mask; a check passes when every requested bit is set. Project checks fall back from the
 * organization row to the project row. Entry checks walk the entry's projects and then look at
 * entry and tag rows. Lookups use the session user id, while clear takes the user id as an
 * argument.
 */
package com.minelix.bitacora.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.tag.TagTable;
import com.minelix.bitacora.project.progress.Progresslog;

import java.util.ArrayList;
import java.util.List;

public class AccessTable extends DbHelper.Table {

    @Override
    public String getName() {
        return "access";
    }

    @Override
    public String getSqlCreateEntries() {
        return "CREATE TABLE " + getName() + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user_id INTEGER, " +
                "resource_type TEXT, " +
                "resource_id INTEGER, " +
                "permission INTEGER " +
                ")";
    }

    /**
     * Deletes the given user's rows only; rows of other users stay.
     */
    public void clear(long userId) {
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        database.delete(getName(), "user_id =? ",  new String[]{String.valueOf(userId)});
    }

    public void save(Access access) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id",  access.getUserId());
        contentValues.put("resource_type", access.getResourceType());
        contentValues.put("resource_id", access.getResourceId());
        contentValues.put("permission", access.getPermission());
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        database.insert(getName(), null, contentValues);
    }

    public boolean hasOrganizationPermission(long organizationId, int permission) {
        return hasResourcePermission("Organization", organizationId, permission);
    }

    /**
     * Passes at once if the project's organization grants the requested bits; otherwise the
     * project row is consulted only when the organization grants bit 1. With an organization mask
     * of 1 and a request of 2, 1 & 2 = 0 fails the first test and passes the second, so the answer
     * comes from the project row keyed by the project's remote id.
     */
    public boolean hasProjectPermission(Project project, int permissionRequested) {
        ProjectTable projectTable = new ProjectTable();
        long organizationId = projectTable.findOrganizationIdForProjectId(project.getId());
        if (hasOrganizationPermission(organizationId, permissionRequested)) {
            return true;
        }
        if (hasOrganizationPermission(organizationId, 1)) {
            return hasResourcePermission("Project", project.getRemoteId(), permissionRequested);
        }
        return false;
    }

    public boolean hasProjectEntryPermission(ProjectEntry projectEntry, int permission) {
        if (0 == projectEntry.getId()) {
            return true; // Nuevo ProjectEntry, siempre tendra permiso.
        }
        // The first stored project that leads to a grant returns true; an entry with no stored
        // projects, or whose projects are not found, gets false.
        List<Long> projectIds = projectEntry.getStoredProjects();
        ProjectTable projectTable = new ProjectTable();
        for (Long projectId : projectIds) {
            Project project = projectTable.findProjectWithId(projectId);
            if (project != null) {
                if (hasProjectPermission(project, permission)) {
                    return true;
                }

                // Entry-level and tag-level rows count only when the project itself grants bit 1.
                if (hasProjectPermission(project, 1)) {
                    long projectEntryId = projectEntry.getId();
                    long remoteId = projectEntry.getRemoteId();
                    // A Progresslog is checked against the entry it points to, using that entry's
                    // local and remote ids.
                    if (projectEntry instanceof Progresslog) {
                        Progresslog progresslog = (Progresslog) projectEntry;
                        projectEntryId = progresslog.getProjectEntry().getId();
                        remoteId = progresslog.getProjectEntry().getRemoteId();
                    }
                    if (hasResourcePermission("ProjectEntry", remoteId, permission)) {
                        return true;
                    }
                    if (hasTagsPermission(projectEntryId, permission)) {
                        return true;
                    }

                    // When the ids differ, the Progresslog's own tags are checked as well as the
                    // parent entry's.
                    if ((projectEntry.getId() != projectEntryId) && hasTagsPermission(projectEntry.getId(), permission)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    public boolean hasTagsPermission(long projectEntryId, int permission) {

        // Si al menos tiene permiso sobre 1 tag, regresa true.

       final String sql = "SELECT * " +
                " FROM " + new TagTable().getName()+" t " +
                " LEFT JOIN " + getName()+ " a " +
                " ON a.resource_type =?  AND a.resource_id = t.remote_id " +
                " WHERE t.project_entry_id =? " +
                " AND a.permission & "+permission+" = "+permission+ " AND a.user_id =?";

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

        final String[] params = { "Tag", String.valueOf(projectEntryId), String.valueOf(Bitacora.session.getUserId()) };
        // The conditions on the access alias in the WHERE clause drop tags with no matching row,
        // so only tags of this entry that have a Tag row for the session user with all requested
        // bits set count; one such row is enough.
        Cursor cursor = db.rawQuery(sql, params);
        boolean ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    public boolean hasResourcePermission(String resourceType, long resourceId, long permission) {
        long ownerPermission = getPermission(resourceType, resourceId);
        // For a stored mask of 3 and a request of 2, 3 & 2 = 2 so it passes; for a mask of 2 and a
        // request of 1, 2 & 1 = 0 so it fails. A missing row reads as 0, which fails any nonzero
        // request.
        return (ownerPermission & permission) == permission;
    }

    public boolean equalsResourcePermission(String resourceType, long resourceId, long permission) {
        long ownerPermission = getPermission(resourceType, resourceId);
        // Unlike hasResourcePermission, any extra bit in the stored mask makes this false.
        return ownerPermission == permission;
    }

    public int getPermission(String resourceType, long resourceId) {
        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        Cursor cursor = database.query(
                getName(),
                new String[]{"permission"},
                "user_id =? AND resource_type =? AND resource_id =? ",
                new String[]{String.valueOf(Bitacora.session.getUserId()), resourceType, String.valueOf(resourceId)},
                null, null, null
        );
        // Stays 0 when no row matches; only the first matching row is read.
        int permission = 0;
        if (cursor.moveToNext()) {
            permission = cursor.getInt(0);
        }
        cursor.close();
        return permission;
    }

    public void filterProjectsByAccess(List<Project> projects, int permission) {
        // Walks backwards so each removal does not shift the indices still to be visited.
        for (int i = projects.size() - 1; i >= 0; i--) {
            if (!hasProjectPermission(projects.get(i), permission)) {
                projects.remove(i);
            }
        }
    }

    public String [] getAssignedProjectEntries() {
        return getAssignedResources("ProjectEntry", 2);
    }

    public String [] getAssignedTags() {
        return getAssignedResources("Tag", 1);
    }

    /**
     * Collects, as decimal strings, the resource ids of the session user's rows of the given type
     * whose mask has every bit of permission; the array is empty when nothing matches.
     */
    private String [] getAssignedResources(String resourceType, int permission) {

        List<String> ret = new ArrayList<String>();

        SQLiteDatabase database = Bitacora.dbHelper.getDatabase();
        Cursor cursor = database.query(
                getName(),
                new String[]{"resource_id"},
                "user_id =? AND resource_type =? AND permission & "+permission+" = "+permission,
                new String[]{String.valueOf(Bitacora.session.getUserId()), resourceType},
                null, null, null
        );

        while(cursor.moveToNext()) {
            ret.add(String.valueOf(cursor.getLong(0)));
        }
        cursor.close();
        return ret.toArray(new String[ret.size()]);
    }
}
