/*
 * Builds the cursor of tag names that autocomplete suggests for one organization. getCursor
 * assembles a single SQL query from the table names of several table classes. It joins each tag to
 * its entry and, through the entry-project link, to the entry's project. It also joins progress
 * log rows reached through the entry's extension, their owning entries and those entries' tags.
 * Only the organization filter, and the access clauses when they apply, decide which names come
 * back.
 */
package com.minelix.bitacora.project.entry.tag;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;
import com.minelix.bitacora.project.entry.autocomplete.CursorAutocompleteAdapter;
import com.minelix.bitacora.project.entry.db.ProjectEntryProjectTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.progress.ProgresslogTable;

import java.util.ArrayList;

public class TagCursorProvider implements CursorAutocompleteAdapter.CursorProvider {

	/**
	 * Organization whose projects limit the suggested names; it is set once in the constructor.
	 */
	long organizationId;
	
	public TagCursorProvider(long organizationId){
		this.organizationId = organizationId;
	}
	
	@Override
	public Cursor getCursor(CursorAutocompleteAdapter adapter) {
		SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
		
		SqlQuery sq = new SqlQuery();
		// Every join is a LEFT JOIN, but the WHERE clause below tests p.organization_id. A tag
		// whose entry has no project link gets NULL there and is dropped, so only tags reachable
		// through a project are suggested.
		sq.query = "SELECT DISTINCT(t.name)"+
		" FROM "+new TagTable().getName()+" t "+ 
		" LEFT JOIN "+new ProjectEntryTable().getName()+" e " +
		" ON e._id = t.project_entry_id"+
		" LEFT JOIN "+new ProjectEntryProjectTable().getName()+" pep " +
		" ON pep.project_entry_id = t.project_entry_id"+
		" LEFT JOIN "+new ProjectTable().getName()+" p " +
		" ON p._id = pep.project_id"+
		
        " LEFT JOIN "+new ProgresslogTable().getName()+" pr " +
        " ON (e.extension_type =? " +
        " AND e.extension_id = pr._id" +
        ") " +
        
        " LEFT JOIN "+new ProjectEntryTable().getName()+" pre " +
        " ON pre._id = pr.project_entry_id "+

        " LEFT JOIN "+new TagTable().getName()+" prt " +
        " ON prt.project_entry_id = pre._id ";
		// Argument order must follow placeholder order: the extension-type placeholder in the
		// progress log join comes before any placeholder in the WHERE clause.
		sq.args = new ArrayList<String>();
		// extension type of progress log entries
		sq.args.add(String.valueOf(ProjectEntryType.PROGRESS));
		
		sq.query += " WHERE ";
		// Without full entry access, or with organization-wide entry restrictions, tags are limited
		// to this organization by the access clauses over the loaded projects, as the day log's
		// entries are; otherwise only by this organization's projects.
		if ( !new AccessTable().hasOrganizationPermission(organizationId, 2) || new AccessTable().hasResourcePermission("OrganizationEntries", organizationId, 1L) ) {
			// The trailing AND leaves the clause open for the access conditions that the next call
			// appends to the same query and argument list.
			sq.query += "p.organization_id =? AND ";
			sq.args.add(String.valueOf(organizationId));
			new ProjectEntryTable().addAccessClausesToEntryWhereClause(sq,new ArrayList<>(Bitacora.projectsHolder.getProjects()));
		}
		else
			sq.query += "p.organization_id = "+organizationId;
		// DISTINCT already yields one row per name; grouping and sorting by name return the names
		// alphabetically.
		sq.query += " GROUP BY t.name";
		sq.query += " ORDER BY t.name";

		// The caller receives an open cursor and is responsible for closing it.
		return db.rawQuery(sq.query,sq.args.toArray(new String[sq.args.size()]));
		
	}

}
