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
import com.minelix.bitacora.project.entry.ProjectEntryFactory;
import com.minelix.bitacora.project.entry.ProjectEntryType;
import com.minelix.bitacora.project.entry.attachment.AttachmentTable;
import com.minelix.bitacora.project.entry.open.OpenEntryTable;
import com.minelix.bitacora.project.entry.tag.TagTable;
import com.minelix.bitacora.project.progress.ProgresslogTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Db table used to store and access project entries.
 */

public class ProjectEntryTable extends DbHelper.Table {

    public String getName() {
        return "project_entries";
    }

    public String getSqlCreateEntries() {
        return "CREATE TABLE " + getName() +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " remote_id INTEGER UNIQUE," +
                " day INTEGER," +
                " request_update_to_server INTEGER," +
                " request_delete INTEGER," +
                " update_failed INTEGER," +
                " created_at INTEGER," +
                " updated_at INTEGER," +
                " extension_type INTEGER," +
                " extension_id INTEGER," +
                " author_id INTEGER," +
                " last_edit_author_id INTEGER," +
                " loc_longitude TEXT," +
                " loc_latitude TEXT," +
                " comments TEXT," +
                " assignee_id INTEGER," +
                " assignee_name TEXT" +
                " )";
    }

    /**
     * Columns are read by name, so their order here does not matter. last_edit_author_id is not
     * selected, so it is never read back into an entry.
     */
    public static final String[] BASE_PROJECTION = {
            "_id",
            "remote_id",
            "day",
            "request_update_to_server",
            "update_failed",
            "created_at",
            "updated_at",
            "author_id",
            "comments",
            "assignee_id",
            "assignee_name",
            "extension_type",
            "extension_id",
            "loc_latitude",
            "loc_longitude",
            "request_delete",
    };

    public static class SqlFieldQueryOptions {
        public String extraQuery;
        public List<String> extraArgs;
        public String fieldName;
        public String altFieldName;
        public List<Project> projects;
        public String projectIdColumn = "project_id";
    }

    /**
     * Columns of this table that are selected for project entries.
     */
    public String[] getProjection() {
        return BASE_PROJECTION;
    }

    /**
     * Projection for raw queries: this table's columns under alias e and open entry columns under alias oe.
     */
    public String getRawProjection() {
        String rawProjection = "";

        for(String field : getProjection())
            rawProjection += "e." + field + ", ";
        for(String field : OpenEntryTable.PROJECTION)
            rawProjection += "oe." + field + ", ";

        // Strip last comma.
        rawProjection = rawProjection.substring(0, rawProjection.length() - 2);

        return rawProjection;
    }

    /**
     * Returns a new project entry from a given cursor.
     */
    public ProjectEntry getEntryFromCursor(Cursor cursor) {
        ProjectEntry pe = makeNewEntry(cursor);
        setEntryFromCursor(pe, cursor);

        return pe;
    }

    /**
     * Sets project entry attributes from a given cursor.
     */
    public void setEntryFromCursor(ProjectEntry projectEntry, Cursor cursor) {
        projectEntry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // A NULL remote_id reads back as 0, which saveEntry treats as having no remote id.
        projectEntry.setRemoteId(cursor.getLong(cursor.getColumnIndex("remote_id")));
        projectEntry.setExtensionId(cursor.getLong(cursor.getColumnIndex("extension_id")));

        projectEntry.setDay(cursor.getInt(cursor.getColumnIndex("day")));
        // Booleans are stored as 1 or 0, so any other value reads as false.
        projectEntry.setRequestUpdateToServer(cursor.getInt(cursor.getColumnIndex("request_update_to_server")) == 1);
        projectEntry.setRequestDelete(cursor.getInt(cursor.getColumnIndex("request_delete")) == 1);
        projectEntry.setUpdateFailed(cursor.getInt(cursor.getColumnIndex("update_failed")) == 1);
        projectEntry.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
        projectEntry.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        projectEntry.setAuthorId(cursor.getLong(cursor.getColumnIndex("author_id")));

        // Location is stored as TEXT and converted to double here. A NULL location reads as 0.0.
        projectEntry.setLocLatitude(cursor.getDouble(cursor.getColumnIndex("loc_latitude")));
        projectEntry.setLocLongitude(cursor.getDouble(cursor.getColumnIndex("loc_longitude")));
        projectEntry.setComments(cursor.getString(cursor.getColumnIndex("comments")));

        projectEntry.setAssigneeId(cursor.getLong(cursor.getColumnIndex("assignee_id")));
        projectEntry.setAssigneeName(cursor.getString(cursor.getColumnIndex("assignee_name")));

        // Open info
        if(!cursor.isNull(cursor.getColumnIndex("progressive"))) {
            projectEntry.getOpenState().setOpen(true);
            projectEntry.getOpenState().setProgressive(cursor.getInt(cursor.getColumnIndex("progressive")) == 1);
            projectEntry.getOpenState().setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            projectEntry.getOpenState().setEndDay(cursor.getInt(cursor.getColumnIndex("end_day")));
        }

        // Let the extension table fill in its own data.
        projectEntry.getExtensionTable().completeEntry(projectEntry);
    }

    /**
     * Makes a new project entry of the extension type found in the cursor.
     */
    private ProjectEntry makeNewEntry(Cursor cursor) {
        // The stored type picks which ProjectEntry subclass is built, so it must be read before
        // any field is set.
        return ProjectEntryFactory.make((byte) cursor.getInt(cursor.getColumnIndex("extension_type")));
    }

    /**
     * Returns content values that can be used to update or create a project entry stored locally.
     * @param lastEditAuthorId The last author to edit the entry. Only stored if greater than zero.
     */
    protected ContentValues getContentValuesFromEntry(ProjectEntry pe, long lastEditAuthorId) {
        ContentValues cvPE = new ContentValues();
        // Without an _id, insert lets AUTOINCREMENT assign one.
        if(pe.getId() > 0) cvPE.put("_id", pe.getId());
        // remote_id is UNIQUE. SQLite allows many NULLs there but only one zero, so a remote id is
        // written only when it is positive.
        if(pe.getRemoteId() > 0) cvPE.put("remote_id", pe.getRemoteId());
        cvPE.put("extension_id", pe.getExtensionId());
        cvPE.put("extension_type", pe.getType());
        // State
        cvPE.put("day", pe.getDay());
        // Booleans are stored as 1 or 0, matching the == 1 checks in setEntryFromCursor.
        cvPE.put("request_update_to_server", pe.getRequestUpdateToServer());
        cvPE.put("request_delete", pe.getRequestDelete());
        cvPE.put("update_failed", pe.getUpdateFailed());
        cvPE.put("created_at", pe.getCreatedAt());
        cvPE.put("updated_at", pe.getUpdatedAt());
        cvPE.put("author_id", pe.getAuthorId());
        // Update attributes
        cvPE.put("loc_latitude", pe.getLocLatitude());
        cvPE.put("loc_longitude", pe.getLocLongitude());
        // When this is 0, the column is left out. An update then keeps the stored last editor, and
        // an insert leaves it NULL.
        if(lastEditAuthorId > 0) cvPE.put("last_edit_author_id", lastEditAuthorId);
        cvPE.put("comments", pe.getComments());
        cvPE.put("assignee_id", pe.getAssigneeId());
        cvPE.put("assignee_name", pe.getAssigneeName());

        return cvPE;
    }

    public void delete(long projectEntryId) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        db.delete(
                getName(),
                "_id =? ",
                new String[]{
                        String.valueOf(projectEntryId)
                }
        );
    }

    /**
     * Saves an entire project entry.
     */
    public void saveEntry(ProjectEntry pe, long lastEditAuthorId) throws DbHelper.DbException {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        try {
            db.beginTransaction();

            // Look up the local id and extension id by remote id if needed.
            if(pe.getId() == 0 && pe.getRemoteId() != 0) {
                Cursor c = db.query(
                        getName(),
                        new String[] {
                                "_id",
                                "extension_id",
                        },
                        "remote_id =? ",
                        new String[] {
                                String.valueOf(pe.getRemoteId()),
                        },
                        null,
                        null,
                        null,
                        "1"
                );
                // remote_id is UNIQUE, so at most one row matches.
                if (c.moveToNext()) {
                    pe.setId(c.getLong(0));
                    pe.setExtensionId(c.getLong(1));
                }
                c.close();
            }

            // Save base entry information
            if(pe.getId() == 0) { // If entry did not exist previously
                // The extension row is inserted first because its id is stored in this table's
                // extension_id column.
                pe.setExtensionId(pe.getExtensionTable().insert(pe));
                pe.setId(db.insert(getName(), null, getContentValuesFromEntry(pe, lastEditAuthorId)));
            } else {
                // Old project relations are cleared here and written again by saveProjectRelations
                // once the attachments, tags and open state are saved.
                pe.deleteOldProjectRelations();
                db.update(
                        getName(),
                        getContentValuesFromEntry(pe, lastEditAuthorId),
                        "_id =? ",
                        new String[] {
                                String.valueOf(pe.getId())
                        });

                pe.getExtensionTable().update(pe);
            }
            // Throwing here skips setTransactionSuccessful, so endTransaction rolls back the
            // extension row and every other write made so far.
            if(pe.getId() == 0) throw new DbHelper.DbException();

            new AttachmentTable().saveAttachmentsForProjectEntry(pe);
            new TagTable().saveTagsForProjectEntry(pe);
            // This runs after the insert or update, so it keys the open state on the final local
            // id.
            new OpenEntryTable().saveOpenEntry(pe.getId(), pe.getOpenState());
            pe.saveProjectRelations();

            // Open entries requested for deletion drop their progress log relations.
            if(pe.getOpenState().isOpen() && pe.getRequestDelete())
                new ProgresslogTable().deleteProjectRelations(pe.getId());

            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back every write in the
            // transaction, including the extension table and relation writes.
            db.endTransaction();
        }
    }

    /**
     * Saves an entire project entry without setting the last edit author id.
     */
    public void saveEntry(ProjectEntry pe) throws DbHelper.DbException {
        saveEntry(pe, 0);
    }

    public void markEntryAsUploaded(long id) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        ContentValues cv = new ContentValues();
        // false is stored as 0, which setEntryFromCursor reads back as not requesting an update.
        cv.put("request_update_to_server", false);
        db.update(getName(),
                cv,
                "_id =? ",
                new String[] {
                        String.valueOf(id)
                });
    }

    /**
     * Retrieves a cursor for a project entry.
     * @param id The object's id.
     * @param fieldName The object's field name to find it by.
     */
    public Cursor getProjectEntryCursor(long id, String fieldName) {
        String query = "SELECT " + getRawProjection() + " FROM " + getName() + " e " +
                "LEFT JOIN " + new OpenEntryTable().getName() + " oe " +
                "ON oe.project_entry_id = e._id ";
        // fieldName goes into the SQL text instead of being bound, so it must be a column name of
        // this table.
        query += "WHERE e." + fieldName + " =? ";
        // The join can return several rows per entry, and grouping keeps one row for each.
        query += "GROUP BY e._id";

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        return db.rawQuery(query, new String[] {String.valueOf(id)});
    }

    /**
     * Retrieves a project entry.
     * @param id The object's id.
     * @param fieldName The object's field name to find it by.
     */
    public ProjectEntry getProjectEntry(long id, String fieldName) {
        Cursor cursor = getProjectEntryCursor(id, fieldName);
        // A matching row must exist. If it does not, the cursor is not on a row and reading it
        // throws.
        cursor.moveToNext();
        ProjectEntry projectEntry = getEntryFromCursor(cursor);
        cursor.close();
        return projectEntry;
    }

    /**
     * Returns project entries of the given extension type matching one of the given extension ids.
     * @param extensionIds The ids of the extensions.
     * @param type The extension's type.
     */
    public List<ProjectEntry> getProjectEntries(List<Long> extensionIds, int type) {
        String query = "SELECT " + getRawProjection() + " FROM " + getName() + " e " +
                "LEFT JOIN " + new OpenEntryTable().getName() + " oe " +
                "ON oe.project_entry_id = e._id " +
                "WHERE e.extension_type =? " +
                "AND e.extension_id IN (" + makePlaceholdersForSqlIn(extensionIds.size()) + ") ";
        query += "GROUP BY e._id";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(type));
        for(Long id : extensionIds)
            args.add(String.valueOf(id));

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));

        List<ProjectEntry> projectEntries = new ArrayList<>();
        while(c.moveToNext())
            projectEntries.add(getEntryFromCursor(c));

        c.close();
        return projectEntries;
    }

    /**
     * Gets project entry ids.
     * @param extensionIds The extension ids. So only project entries with one of these extension ids are returned.
     * @param type The extension type of projectEntries.
     */
    public List<Long> getProjectEntryIds(List<Long> extensionIds, int type) {
        String query = "SELECT _id "
                + " FROM " + getName()
                + " WHERE extension_type =? "
                + " AND extension_id IN (" + makePlaceholdersForSqlIn(extensionIds.size()) + ") ";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(type));
        for(Long id : extensionIds)
            args.add(String.valueOf(id));

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor c = db.rawQuery(query, args.toArray(new String[args.size()]));

        List<Long> projectEntryIds = new ArrayList<>();
        while(c.moveToNext())
            projectEntryIds.add(c.getLong(0));

        c.close();
        return projectEntryIds;
    }

    /**
     * Generates a query for full project entries, so they can be used to generate project entry objects.
     * @param projects The projects the entries of interest belong to.
     * @param additionalWhereClause Extra condition and args, may be null.
     */
    public SqlQuery getFullEntryQuery(List<Project> projects, SqlQuery additionalWhereClause) {
        return getEntryQuery(projects, getRawProjection(), additionalWhereClause);
    }

    /**
     * Generates a query for project entries of the given projection.
     * @param projects The projects the entries of interest belong to.
     * @param projection The projection to use.
     * @param additionalWhereClause Extra condition and args, may be null.
     */
    public SqlQuery getEntryQuery(List<Project> projects, String projection, SqlQuery additionalWhereClause) {
        SqlQuery query = new SqlQuery();
        query.args = new ArrayList<>();

        // These two permission checks decide between the access-filtered clause and the clause for
        // full project access.
        boolean grantedUserAllEntries = new AccessTable().hasOrganizationPermission(Bitacora.configuration.getOrganizationId(), 2);
        boolean unseenAccessRestrictions = new AccessTable().hasResourcePermission("OrganizationEntries", Bitacora.configuration.getOrganizationId(), 1L);

        query.query = "SELECT " + projection + " FROM " + getName() + " e "
                    + "LEFT JOIN " + new ProjectEntryProjectTable().getName() + " pep "
                        + "ON pep.project_entry_id = e._id "
                    + "LEFT JOIN " + new OpenEntryTable().getName() + " oe "
                        + "ON oe.project_entry_id = e._id "

                        + "LEFT JOIN " + new ProgresslogTable().getName() + " pr "
                        + "ON (e.extension_type =? AND e.extension_id = pr._id) "
                            + "LEFT JOIN " + getName() + " pre "
                                + "ON pre._id = pr.project_entry_id "

                    + "LEFT JOIN " + new TagTable().getName() + " t "
                        + "ON t.project_entry_id = e._id "

                    + "LEFT JOIN " + new TagTable().getName() + " prt "
                        + "ON prt.project_entry_id = pre._id ";
        // This argument binds the extension_type placeholder in the progress log join.
        // Placeholders are bound in text order, so it has to be added before any WHERE argument.
        query.args.add(String.valueOf(ProjectEntryType.PROGRESS));

        query.query += "WHERE ";
        if(!grantedUserAllEntries) { // If user does not have full access to entries.
            addAccessClausesToEntryWhereClause(query, projects);
        }
        else { // If user has full access to entries.
            query.query += "pep.project_id IN (" + makePlaceholdersForSqlIn(projects.size()) + ") ";
            for (Project project : projects)
                query.args.add(String.valueOf(project.getId()));

            if (unseenAccessRestrictions) {
                // Only entries the user authored, last edited or is assigned to are kept. Each of
                // the three placeholders gets the session user id.
                query.query += "AND (e.author_id = ? ";
                query.query += "OR e.last_edit_author_id = ? ";
                query.query += "OR e.assignee_id = ?) ";

                // Assignment info.
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
            }
        }

        // The extra condition is wrapped in parentheses so an OR inside it cannot escape the
        // preceding AND. Its arguments come last, matching the order of their placeholders.
        if(additionalWhereClause != null && additionalWhereClause.query != null && additionalWhereClause.query.length() > 0)
            query.query += "AND (" + additionalWhereClause.query + ") ";
        if(additionalWhereClause != null && additionalWhereClause.args != null)
            query.args.addAll(additionalWhereClause.args);

        // The tag and progress log joins give one row per tag or parent tag, and grouping
        // collapses them to one row per entry.
        query.query += "GROUP BY e._id";

        return query;
    }

    public void addAccessClausesToEntryWhereClause(SqlQuery query, List<Project> projects) {
        // Copy of the projects taken before the given list is filtered by access.
        List<Project> originalProjects = new ArrayList<>(projects);

        new AccessTable().filterProjectsByAccess(projects, 2);

        query.query += "( ";

        // Projects.
        if(originalProjects.size() > 0) {
            query.query += "pep.project_id IN ("
                    + makePlaceholdersForSqlIn(originalProjects.size())
                    + ")";
            for (Project project : originalProjects)
                query.args.add(String.valueOf(project.getId()));

            // Entry access.
            String[] assignedEntries = new AccessTable().getAssignedProjectEntries();
            if(assignedEntries.length > 0) {
                query.query += " AND (e.remote_id IN ("
                        + makePlaceholdersForSqlIn(assignedEntries.length) + ")";
                query.query += " OR pre.remote_id IN ("
                        + makePlaceholdersForSqlIn(assignedEntries.length) + "))";
                // The same ids are added twice because the clause has two IN lists, for
                // e.remote_id and then pre.remote_id, and each list needs its own arguments in
                // that order.
                Collections.addAll(query.args, assignedEntries);
                Collections.addAll(query.args, assignedEntries);
            }
            // Tag access.
            String[] assignedTags = new AccessTable().getAssignedTags();
            if(assignedTags.length > 0) {
                query.query += " AND (t.remote_id IN ("
                        + makePlaceholdersForSqlIn(assignedTags.length) + ")";
                query.query += " OR prt.remote_id IN ("
                        + makePlaceholdersForSqlIn(assignedTags.length) + "))";
                // The ids are added twice to fill both IN lists, t.remote_id first and
                // prt.remote_id second.
                Collections.addAll(query.args, assignedTags);
                Collections.addAll(query.args, assignedTags);
            }
        } // None found so no results will be returned.
        else {
            // With no projects, this keeps the WHERE valid while matching no rows.
            query.query += "1=0";
        }

        query.query += ") ";

        // Unseen access restrictions.
        if (originalProjects.size() > 0) {
            String[] assignedTags = new AccessTable().getAssignedTags();

            // Limit to the user's own entries unless a project or tag has permission 3 or 15.
            boolean unseenAccessRestrictions = true;
            // A single project or assigned tag with permission 3 or 15 lifts the own-entries limit
            // for every project the access filter kept.
            for (Project project : originalProjects) {
                boolean seenRestrictionsAccessed = new AccessTable().equalsResourcePermission("Project", project.getRemoteId(), 3L);
                boolean seenRestrictionsFinalise = new AccessTable().equalsResourcePermission("Project", project.getRemoteId(), 15L);

                if (seenRestrictionsAccessed || seenRestrictionsFinalise)
                    unseenAccessRestrictions = false;
            }

            // Check for access restrictions to a tag.
            if(assignedTags.length > 0) {
                for(String tag: assignedTags) {
                    // Tag ids arrive as strings and must be numeric, or Integer.valueOf throws
                    // NumberFormatException.
                    boolean seenRestrictionsAccessed = new AccessTable().equalsResourcePermission("Tag", Integer.valueOf(tag), 3L);
                    boolean seenRestrictionsFinalise = new AccessTable().equalsResourcePermission("Tag", Integer.valueOf(tag), 15L);

                    if (seenRestrictionsAccessed || seenRestrictionsFinalise)
                        unseenAccessRestrictions = false;
                }
            }

            // Additional access clauses - only own entries are returned.
            if (unseenAccessRestrictions) {
                query.query += " AND (e.author_id = ? OR e.last_edit_author_id = ? ";
                query.query += "OR e.assignee_id = ?) ";

                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
            }

            // Projects the access filter left out keep only the user's own entries even when the
            // limit above is lifted, unless assigned entries or tags already limit the query.
            List<Project> draftProjects = new ArrayList<>(originalProjects);
            draftProjects.removeAll(projects);
            if (!unseenAccessRestrictions && draftProjects.size() > 0 && assignedTags.length == 0
                    && new AccessTable().getAssignedProjectEntries().length == 0) {
                query.query += " AND (pep.project_id NOT IN (" + makePlaceholdersForSqlIn(draftProjects.size()) + ") ";
                query.query += "OR e.author_id = ? OR e.last_edit_author_id = ? OR e.assignee_id = ?) ";
                for (Project project : draftProjects)
                    query.args.add(String.valueOf(project.getId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
                query.args.add(String.valueOf(Bitacora.session.getUserId()));
            }
        }
    }

    /**
     * Gets the day of the next or previous project entry. -1 if none is found.
     * @param projects
     * @param day
     * @param dir Greater than zero for next entry.
     */
    public int getNextDayWithContent(List<Project> projects,
                                     int day,
                                     int dir) {
        // With no projects, no entry can match, so -1 is returned without querying.
        if(projects.size() == 0) return -1;

        int returnDay = -1;

        String[] args = {
                String.valueOf(day),
        };
        // This has one placeholder, filled by day. For example, dir = 1 and day = 20 give "e.day >
        // ?" with ascending order and LIMIT 1, which returns the first day after 20. A negative
        // dir returns the last day before 20.
        String extraQuery = "e.day" + ((dir > 0) ? " > ?" : " < ?");
        SqlQuery rawQuery = getEntryQuery(
                projects,
                "e.day",
                new SqlQuery(
                    extraQuery,
                    Arrays.asList(args)
                )
        );
        // ORDER BY and LIMIT have to follow the GROUP BY that getEntryQuery appends.
        rawQuery.query += " ORDER BY e.day" + ((dir > 0) ? " ASC" : " DESC");
        rawQuery.query += " LIMIT 1";

        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
        Cursor c = db.rawQuery(rawQuery.query, rawQuery.args.toArray(new String[rawQuery.args.size()]));
        if(c.moveToNext()) returnDay = c.getInt(0);
        c.close();

        return returnDay;
    }

    /**
     * Marks the request update state of PEs belonging to the given projects as true if they have attachments which require upload.
     * @param projects The projects.
     */
    public void markRequestUpdateToServerIfAttachmentRequiresUpload(List<Project> projects) {
        SQLiteDatabase db = Bitacora.dbHelper.getDatabase();

        // Nothing to do without projects.
        if(projects.size() > 0) {
            SqlQuery query = new SqlQuery();
            // The conditions on a.* drop entries without attachments, so only entries with an
            // attachment that has upload_done 0 and download_done 1 are selected.
            query.query = "SELECT e._id"
                    + " FROM " + getName() + " e "
                    + " LEFT JOIN " + new ProjectEntryProjectTable().getName() + " pep "
                    + " ON pep.project_entry_id = e._id"
                    + " LEFT JOIN " + new AttachmentTable().getName() + " a "
                    + " ON a.project_entry_id = e._id"
                    + " WHERE pep.project_id IN (" + makePlaceholdersForSqlIn(projects.size()) + ") "
                    + " AND a.upload_done =? "
                    + " AND a.download_done =? "
                    + " GROUP BY e._id";
            query.args = new ArrayList<>();
            for (Project project : projects)
                query.args.add(String.valueOf(project.getId()));
            // These two values bind upload_done and download_done, after the project id
            // placeholders.
            query.args.add("0");
            query.args.add("1");

            Cursor cursor = db.rawQuery(query.query, query.args.toArray(new String[query.args.size()]));

            List<String> projectEntryIds = new ArrayList<>();
            while(cursor.moveToNext())
                projectEntryIds.add(String.valueOf(cursor.getLong(0)));
            cursor.close();

            if(projectEntryIds.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("request_update_to_server", true);

                // All matching entries are flagged in one statement.
                db.update(
                        getName(),
                        cv,
                        "_id IN ("
                            + makePlaceholdersForSqlIn(projectEntryIds.size())
                            + ")",
                        projectEntryIds.toArray(new String[projectEntryIds.size()])
                );
            }
        }
    }
}
