/*
 * Stores the tags of project entries in the tags table, one row per tag keyed by the owning
 * entry's id. Saving an entry's tags replaces the whole set: existing rows for that entry are
 * deleted first, then each tag is inserted. Reading rebuilds Tag objects from the remote id and
 * name columns of the rows for one entry.
 */
package com.minelix.bitacora.project.entry.tag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.db.DbHelper;
import com.minelix.bitacora.project.entry.ProjectEntry;

import java.util.ArrayList;
import java.util.List;

public class TagTable extends DbHelper.Table {

	@Override
	public String getName() {
		return "tags";
	}

	@Override
	public String getSqlCreateEntries() {
		// project_entry_id holds a project entry's id. Both the save and read paths here filter on
		// it.
		return "CREATE TABLE " + getName() + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT"
				+ ", remote_id INTEGER"
				+ ", name TEXT"
				+ ", project_entry_id INTEGER)";
	}

	/**
	 * Replace semantics: an entry saved with tags A and B, then with only B, ends up with one row.
	 */
	public void saveTagsForProjectEntry(ProjectEntry pe){
		Tag[] tags = pe.getTags();
		// Clearing happens before the null check, so a null tag array removes all of the entry's
		// stored tags.
		clearTagsForProjectEntry(pe);
		if(tags == null)
			return;
		for(Tag t : tags)
			saveTagForProjectEntry(pe,t);
	}
	
	private void clearTagsForProjectEntry(ProjectEntry pe){
		SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
		db.delete(getName(), "project_entry_id =? ", new String[]{String.valueOf(pe.getId())});
	}
	
	private void saveTagForProjectEntry(ProjectEntry pe,Tag t){

		SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
		ContentValues cv = new ContentValues();
		cv.put("project_entry_id", pe.getId());
		cv.put("remote_id", t.getRemoteId());
		cv.put("name", t.getName());
		db.insert(getName(), null, cv);
		
	}
	
	public Tag[] getTagsForProjectEntry(ProjectEntry pe){
		SQLiteDatabase db = Bitacora.dbHelper.getDatabase();
		List<Tag> tags = new ArrayList<Tag>();
		// The columns are read by position: index 0 is remote_id and index 1 is name, matching
		// this projection.
		Cursor c = db.query(getName(), new String[]{"remote_id","name"}, "project_entry_id =? ", new String[]{String.valueOf(pe.getId())}, null, null, null);
		while(c.moveToNext()){
			Tag t = new Tag();
			t.setRemoteId(c.getLong(0));
			t.setName(c.getString(1));
			tags.add(t);
		}
		c.close();
		
		// An entry without tag rows yields an empty array, never null.
		return tags.toArray(new Tag[tags.size()]);
	}
	
}
