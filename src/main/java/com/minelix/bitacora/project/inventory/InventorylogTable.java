/*
 * Stores the Inventorylog-specific columns in an extension table: the column list, their SQL
 * definitions, filling an entry from a cursor row and building ContentValues from an entry. Which
 * columns get written depends on the entry type, matching the fields Inventorylog.toJSON sends. It
 * also widens the superclass's field and updated-at query so that it matches rows by
 * source_project_id as well as by the usual project column.
 */
package com.minelix.bitacora.project.inventory;

import android.content.ContentValues;
import android.database.Cursor;

import com.minelix.bitacora.db.SqlQuery;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.db.ProjectEntryTable;
import com.minelix.bitacora.project.entry.ProjectEntryType;

public class InventorylogTable extends ProjectEntryExtensionTable
{
    @Override
    protected byte getType()
    {
        return ProjectEntryType.INVENTORY;
    }

    @Override
    protected String[] getComplementProjection()
    {
        return new String[]{
                "type", "quantity", "item_name", "source_project_id", "source_sublocation", "provider", "cost_price",
                "sale_price", "payment_status", "reason", "price_is_unit"
        };
    }

    @Override
    protected String getComplementSqlCreateEntries()
    {
        // SQLite gives the declared type STRING numeric affinity, so quantities written as longs
        // read back with getLong.
        return "type INTEGER, quantity STRING, item_name TEXT, source_project_id INTEGER, source_sublocation TEXT, "
                + "provider TEXT, cost_price INTEGER, sale_price INTEGER, payment_status INTEGER, reason TEXT, "
                + "price_is_unit INTEGER ";
    }

    @Override
    protected void completeEntryFromCursor( ProjectEntry entry, Cursor cursor )
    {
        // Assumes the entry is an Inventorylog.
        Inventorylog inventorylog = (Inventorylog)entry;
        inventorylog.setInventorylogType(
                (byte)cursor.getInt( cursor.getColumnIndex( "type" ) )
        );
        inventorylog.setQuantity( cursor.getLong( cursor.getColumnIndex( "quantity" ) ) );
        inventorylog.setItemName( cursor.getString( cursor.getColumnIndex( "item_name" ) ) );
        inventorylog.setSourceProjectId( cursor.getLong( cursor.getColumnIndex( "source_project_id" ) ) );
        inventorylog.setSourceSublocation( cursor.getString( cursor.getColumnIndex( "source_sublocation" ) ) );
        inventorylog.setProvider( cursor.getString( cursor.getColumnIndex( "provider" ) ) );
        // A null price column leaves the entry's current value, which is -1 for a new
        // Inventorylog.
        if ( !cursor.isNull( cursor.getColumnIndex( "cost_price" ) ) )
            inventorylog.setCostPrice( cursor.getLong( cursor.getColumnIndex( "cost_price" ) ) );
        if ( !cursor.isNull( cursor.getColumnIndex( "sale_price" ) ) )
            inventorylog.setSalePrice( cursor.getLong( cursor.getColumnIndex( "sale_price" ) ) );
        inventorylog.setPaymentStatus( (byte)cursor.getInt( cursor.getColumnIndex( "payment_status" ) ) );
        inventorylog.setReason( cursor.getString( cursor.getColumnIndex( "reason" ) ) );
        // The flag is set without converting, because the stored prices already match it.
        inventorylog.setPriceIsUnit( cursor.getInt( cursor.getColumnIndex( "price_is_unit" ) ) == 1 );
    }

    @Override
    protected ContentValues getContentValues( ProjectEntry entry )
    {
        ContentValues contentValues = super.getContentValues( entry );

        Inventorylog inventorylog = ( Inventorylog )entry;
        contentValues.put( "type", inventorylog.getInventorylogType() );
        contentValues.put( "quantity", inventorylog.getQuantity() );
        contentValues.put( "item_name", inventorylog.getItemName() );
        // Per type, INCOMING writes provider, cost_price, payment_status and sale_price. MOVEMENT
        // writes only the source project and sublocation. OUTGOING writes the source,
        // payment_status, sale_price, reason and provider. A negative price is stored as null.
        if( inventorylog.getInventorylogType() != InventorylogType.INCOMING )
        {
            contentValues.put( "source_project_id", inventorylog.getSourceProjectId() );
            contentValues.put( "source_sublocation", inventorylog.getSourceSublocation() );
        }
        if( inventorylog.getInventorylogType() == InventorylogType.INCOMING )
        {
            contentValues.put( "provider", inventorylog.getProvider() );
            contentValues.put( "cost_price", inventorylog.getCostPrice() >= 0 ? inventorylog.getCostPrice() : null );
        }
        if( inventorylog.getInventorylogType() != InventorylogType.MOVEMENT )
        {
            contentValues.put( "payment_status", inventorylog.getPaymentStatus() );
            contentValues.put( "sale_price", inventorylog.getSalePrice() >= 0 ? inventorylog.getSalePrice() : null );
        }
        if( inventorylog.getInventorylogType() == InventorylogType.OUTGOING )
        {
            contentValues.put( "reason", inventorylog.getReason() );
            contentValues.put( "provider", inventorylog.getProvider() );
        }
        contentValues.put( "price_is_unit", inventorylog.isPriceUnit() ? 1 : 0 );

        return contentValues;
    }

    @Override
    public SqlQuery getEntryFieldUpdatedAtPairQuery( ProjectEntryTable.SqlFieldQueryOptions options )
    {
        // Runs the superclass query twice: once as configured, and once with the project column
        // set to source_project_id and "sublocation" swapped for source_sublocation, keeping the
        // original name in altFieldName. The two are joined with UNION. If the first query is
        // null, null is returned straight away.
        SqlQuery query = super.getEntryFieldUpdatedAtPairQuery( options );
        if( query == null )
            return null;

        String projectIdCol = options.projectIdColumn;

        options.projectIdColumn = "source_project_id";
        boolean fieldSwapped = false;
        if( options.fieldName.equals( "sublocation" ) )
        {
            fieldSwapped = true;
            options.altFieldName = options.fieldName;
            options.fieldName = "source_sublocation";
        }
        SqlQuery otherQuery = super.getEntryFieldUpdatedAtPairQuery( options );

        // The arguments must follow the placeholder order, first query then second, so the second
        // query's arguments are appended after the first's.
        query.args.addAll( otherQuery.args );

        // options is shared with the caller, so the field names and the project column are put
        // back after the second query is built.
        if( fieldSwapped )
        {
            options.fieldName = options.altFieldName;
            options.altFieldName = null;
        }

        options.projectIdColumn = projectIdCol;

        return new SqlQuery( query.query + " UNION " + otherQuery.query, query.args );
    }
}
