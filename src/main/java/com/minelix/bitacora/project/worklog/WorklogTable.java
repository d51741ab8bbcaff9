/*
 * Maps a Worklog's own fields to and from its extension table. It supplies the column list and
 * column definitions, fills a Worklog from a cursor row, and builds ContentValues from a Worklog.
 * Negative quantity and prices are stored as SQL NULL, and a NULL leaves the Worklog's -1 default
 * untouched on read. Column names must match across the projection, the definitions,
 * completeEntryFromCursor and getContentValues.
 */
package com.minelix.bitacora.project.worklog;

import android.content.ContentValues;
import android.database.Cursor;

import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;

public class WorklogTable extends ProjectEntryExtensionTable {
	@Override
	protected byte getType() {
		return ProjectEntryType.WORKLOG;
	}

	@Override
	protected String[] getComplementProjection() {
		return new String[]{"type", "quantity", "title", "cost_price", "sale_price", "provider", "payment_status", "price_is_unit"};
	}

	@Override
	protected String getComplementSqlCreateEntries() {
		// Definitions are comma-separated, with none after the last one, price_is_unit.
		String sql = "";

		sql += "type" + " INTEGER, ";
		sql += "quantity" + " INTEGER, ";
		sql += "title" + " TEXT, ";
		sql += "cost_price" + " INTEGER, ";
		sql += "sale_price" + " INTEGER, ";
		sql += "provider" + " TEXT, ";
		sql += "payment_status" + " INTEGER, ";
		sql += "price_is_unit" + " INTEGER ";

		return sql;
	}

	@Override
	protected void completeEntryFromCursor(ProjectEntry projectEntry, Cursor cursor)
	{
		Worklog worklog = (Worklog) projectEntry;
		
		// The "type" column holds the worklog type (offered or received), not the
		// ProjectEntryType.
		worklog.setWorklogType((byte) cursor.getInt(cursor.getColumnIndex("type")));

		// quantity
		if (!cursor.isNull(cursor.getColumnIndex("quantity")))
			worklog.setQuantity(cursor.getLong(cursor.getColumnIndex("quantity")));

		worklog.setTitle(cursor.getString(cursor.getColumnIndex("title")));

		// costPrice
		if (!cursor.isNull(cursor.getColumnIndex("cost_price")))
			worklog.setCostPrice(cursor.getLong(cursor.getColumnIndex("cost_price")));

		// salePrice
		if (!cursor.isNull(cursor.getColumnIndex("sale_price")))
			worklog.setSalePrice(cursor.getLong(cursor.getColumnIndex("sale_price")));

		worklog.setProvider(cursor.getString(cursor.getColumnIndex("provider")));

		worklog.setPaymentStatus((byte) cursor.getInt(cursor.getColumnIndex("payment_status")));

		// The one-argument setter is used so stored prices are not rescaled while loading.
		worklog.setPriceIsUnit(cursor.getInt(cursor.getColumnIndex("price_is_unit")) == 1);
	}

	@Override
	protected ContentValues getContentValues(ProjectEntry projectEntry)
	{
		ContentValues cv = super.getContentValues(projectEntry);
		
		Worklog worklog = (Worklog) projectEntry;
		
		cv.put("type", worklog.getWorklogType());
		// A negative (unset) value becomes SQL NULL, and completeEntryFromCursor then skips it.
		cv.put("quantity", worklog.getQuantity() >= 0 ? worklog.getQuantity() : null);
		cv.put("title", worklog.getTitle());
		cv.put("cost_price", worklog.getCostPrice() >= 0 ? worklog.getCostPrice() : null);
		cv.put("sale_price", worklog.getSalePrice() >= 0 ? worklog.getSalePrice() : null);
		cv.put("provider", worklog.getProvider());
		cv.put("payment_status", worklog.getPaymentStatus());
		cv.put("price_is_unit", worklog.isPriceUnit() ? 1 : 0);

		return cv;
	}
}
