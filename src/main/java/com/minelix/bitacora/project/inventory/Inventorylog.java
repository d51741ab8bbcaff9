/*
 * Models one inventory record in a project log: an item entering, moving between or leaving
 * projects, with quantity, prices, provider, reason, payment status and a source project next to
 * the inherited destination project. The same fields travel in three forms: a Parcel (the
 * constructor reads them in the order writeToParcel writes them), server JSON (readJSON and toJSON
 * turn remote project ids into local ones and back), and a database row handled by
 * InventorylogTable. inventorylogType decides which fields are sent, and a price of -1 means it is
 * unset.
 */
package com.minelix.bitacora.project.inventory;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.Project;
import com.minelix.bitacora.project.ProjectTable;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;
import com.minelix.bitacora.project.entry.ProjectEntryType;

import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Inventorylog extends ProjectEntry
{
	private byte inventorylogType;
	/**
	 * Quantity and both prices start at -1 to mean not set; toJSON sends null for a negative
	 * price, and InventorylogTable stores it as a database null.
	 */
	private long quantity = -1;
	private String itemName;
	private long sourceProjectId;
	private String sourceProjectName;
	private String sourceSublocation;
	private String provider;
	private long costPrice = -1;
    private long salePrice = -1;
    private byte paymentStatus;
    private String reason;
    /**
     * True when costPrice and salePrice are per unit rather than totals for the whole quantity;
     * setPriceIsUnit with convert rescales the prices when this changes.
     */
    private boolean priceIsUnit;

    public Inventorylog()
    {
        // A new entry takes its type from the app configuration, and its payment status starts as
        // NA (0).
        inventorylogType = Bitacora.configuration.getNewInventorylogEntryType();
        paymentStatus = InventorylogType.PaymentStatus.NA;
    }

    /**
     * Reads the superclass part, then these fields in exactly the order writeToParcel writes them.
     * The type byte that writeToParcel writes first is not read here, so the caller must have
     * consumed it already.
     */
    public Inventorylog( Parcel in )
    {
        super( in );

        inventorylogType = in.readByte();
        quantity = in.readLong();
        itemName = in.readString();
        sourceProjectId = in.readLong();
        sourceProjectName = in.readString();
        sourceSublocation = in.readString();
        provider = in.readString();
        costPrice = in.readLong();
        salePrice = in.readLong();
        paymentStatus = in.readByte();
        reason = in.readString();
        // The boolean travels as a byte, with 1 meaning true.
        priceIsUnit = in.readByte() == 1;
    }

    @Override
    public byte getType()
    {
        return ProjectEntryType.INVENTORY;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // The type tag goes first, ahead of the superclass data, so a reader can tell which entry
        // class to build.
        dest.writeByte( ProjectEntryType.INVENTORY );
        super.writeToParcel( dest, flags );

        dest.writeByte( inventorylogType );
        dest.writeLong( quantity );
        dest.writeString( itemName );
        dest.writeLong( sourceProjectId );
        dest.writeString( sourceProjectName );
        dest.writeString( sourceSublocation );
        dest.writeString( provider );
        dest.writeLong( costPrice );
        dest.writeLong( salePrice );
        dest.writeByte( paymentStatus );
        dest.writeString( reason );
        dest.writeByte( (byte)( priceIsUnit ? 1 : 0 ) );
    }

    @Override
    public ProjectEntry readJSON( JSONObject json, boolean synchronizing ) throws JSONException, ParseException
    {
        // inventorylog_type, quantity and item_name are required, since getInt, getLong and
        // getString throw JSONException when the key is missing. A missing price becomes -1, and a
        // missing payment_status becomes 0 (NA).
        super.readJSON( json, synchronizing );

        JSONObject extensionJSON = json.getJSONObject( "extension" );
        inventorylogType = (byte)extensionJSON.getInt( "inventorylog_type" );
        quantity = extensionJSON.getLong( "quantity" );
        itemName = extensionJSON.getString( "item_name" );
        // isNull is true both for an absent key and for JSON null, so either case leaves an empty
        // provider rather than a null one.
        provider = extensionJSON.isNull( "provider" ) ? "" : extensionJSON.optString( "provider" );
        costPrice = extensionJSON.optLong( "cost_price", -1 );
        salePrice = extensionJSON.optLong( "sale_price", -1 );
        paymentStatus = (byte)extensionJSON.optInt( "payment_status" );
        reason = extensionJSON.isNull( "reason" ) ? "" : extensionJSON.optString( "reason" );
        priceIsUnit = extensionJSON.optInt( "price_is_unit" ) == 1;

        ProjectTable projectTable = new ProjectTable();

        // The server sends remote project ids, which are mapped here to local projects. If no
        // local project matches a positive id while synchronizing, parsing fails. Otherwise
        // sourceProjectId keeps its previous value; for example, remote id 42 with no local match
        // throws during sync but is ignored outside it.
        long remoteProjectId = extensionJSON.optLong( "source_project_id", -1 );
        Project project = projectTable.findProjectWithRemoteId( remoteProjectId );
        if( project != null )
            sourceProjectId = project.getId();
        else if( remoteProjectId > 0 && synchronizing )
            throw new JSONException( "Project not found" );
        sourceSublocation = extensionJSON.isNull( "source_sublocation" ) ? "" : extensionJSON.optString( "source_sublocation" );

        // The destination works the same way but is stored in the inherited project id and
        // sublocation.
        remoteProjectId = extensionJSON.optLong( "dest_project_id", -1 );
        project = projectTable.findProjectWithRemoteId( remoteProjectId );
        if( project != null )
            setProjectId( project.getId() );
        else if( remoteProjectId > 0 && synchronizing )
            throw new JSONException( "Project not found" );
        setSublocation( extensionJSON.isNull( "dest_sublocation" ) ? "" : extensionJSON.optString( "dest_sublocation" ) );

        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        // Fields depend on the type. INCOMING sends provider and cost_price but no source,
        // MOVEMENT sends both projects but no prices or payment, and OUTGOING sends provider,
        // reason, source, sale_price and payment_status.
        JSONObject json = super.toJSON();

        json.put( "inventorylog_type", inventorylogType );
        json.put( "quantity", quantity );
        json.put( "item_name", itemName );
        json.put( "price_is_unit", priceIsUnit ? 1 : 0 );
        if( inventorylogType == InventorylogType.INCOMING )
        {
            saveToJSONEvenIfNull( json, "provider", provider );
            json.put( "cost_price", costPrice >= 0 ? costPrice : JSONObject.NULL );
        }
        if( inventorylogType == InventorylogType.OUTGOING )
        {
            saveToJSONEvenIfNull( json, "provider", provider );
            saveToJSONEvenIfNull( json, "reason", reason );
        }

        ProjectTable projectTable = new ProjectTable();

        // A destination the server already knows is sent by its remote id; one without a remote id
        // is sent by name.
        if( getProjectId() > 0 )
        {
            Project project = projectTable.findProjectWithId( getProjectId() );
            if( project.getRemoteId() > 0 )
                json.put( "dest_project_id", project.getRemoteId() );
            else
                json.put( "dest_project_name", project.getName() );
            json.put( "organization_id", new ProjectTable().findOrganizationIdForProjectId( project.getId() ) );
        }
        saveToJSONEvenIfNull( json, "dest_sublocation", getSublocation() );

        // Movement and outgoing entries also carry the source project, by remote id or by name as
        // above. The organization_id of the source overwrites the one written for the destination.
        if( inventorylogType != InventorylogType.INCOMING )
        {
            Project project = projectTable.findProjectWithId( sourceProjectId );
            if( project.getRemoteId() > 0 )
                json.put( "source_project_id", project.getRemoteId() );
            else
                json.put( "source_project_name", project.getName() );
            json.put( "organization_id", new ProjectTable().findOrganizationIdForProjectId( project.getId() ) );
            saveToJSONEvenIfNull( json, "source_sublocation", sourceSublocation );
        }

        // Only incoming and outgoing entries have a sale price and a payment status.
        if( inventorylogType != InventorylogType.MOVEMENT )
        {
            json.put( "sale_price", salePrice >= 0 ? salePrice : JSONObject.NULL );
            json.put( "payment_status", paymentStatus );
        }

        return json;
    }

    @Override
    public ProjectEntryExtensionTable getExtensionTable()
    {
        return new InventorylogTable();
    }

    @Override
    public ProjectEntryViewHolder makeRecyclerItemViewHolder( View view )
    {
        return new InventorylogViewHolder( view );
    }

    @Override
    public int recyclerItemLayoutId()
    {
        return R.layout.inventorylog_list_item;
    }

    @Override
    public String getPostEndpoint()
    {
        return "inventorylogs";
    }

    @Override
    public EditProjectEntryHelper makeEditHelper( BaseEditProjectEntryActivity activity, View inflatedView )
    {
        return new EditInventorylogHelper( activity, inflatedView, this );
    }

    @Override
    public ProgresslogDialogProjectEntryHelper makeProgresslogDialogHelper( Context context )
    {
        return new ProgresslogDialogInventorylogHelper( context, this );
    }

    public byte getInventorylogType()
    {
        return inventorylogType;
    }

    public void setInventorylogType( byte inventorylogType )
    {
        this.inventorylogType = inventorylogType;
    }

    public long getQuantity()
    {
        return quantity;
    }

    public void setQuantity( long quantity )
    {
        this.quantity = quantity;
    }

    /**
     * This getter and the other string getters return an empty string in place of null.
     */
    public String getItemName()
    {
        return itemName == null ? "" : itemName;
    }

    public void setItemName( String itemName )
    {
        this.itemName = itemName;
    }

    public long getSourceProjectId()
    {
        return sourceProjectId;
    }

    public void setSourceProjectId( long sourceProjectId )
    {
        this.sourceProjectId = sourceProjectId;
    }

    public String getSourceProjectName()
    {
        return sourceProjectName == null ? "" : sourceProjectName;
    }

    /**
     * Changing an existing name to a different one clears sourceProjectId, so
     * addProjectIfNecessary then resolves the source by name instead of the stale id. Setting the
     * name for the first time, while the field is still null, keeps the id.
     */
    public void setSourceProjectName( String sourceProjectName )
    {
        if( this.sourceProjectName != null && !this.sourceProjectName.equals( sourceProjectName ) )
            sourceProjectId = 0;
        this.sourceProjectName = sourceProjectName;
    }

    public String getSourceSublocation()
    {
        return sourceSublocation == null ? "" : sourceSublocation;
    }

    public void setSourceSublocation( String sourceSublocation )
    {
        this.sourceSublocation = sourceSublocation;
    }

    public String getProvider()
    {
        return provider == null ? "" : provider;
    }

    public void setProvider( String provider )
    {
        this.provider = provider;
    }

    public long getCostPrice()
    {
        return costPrice;
    }

    public void setCostPrice( long cost )
    {
        this.costPrice = cost;
    }

    public long getSalePrice()
    {
        return salePrice;
    }

    public void setSalePrice( long price )
    {
        this.salePrice = price;
    }

    public byte getPaymentStatus()
    {
        return paymentStatus;
    }

    public void setPaymentStatus( byte paymentStatus )
    {
        this.paymentStatus = paymentStatus;
    }

    public String getReason()
    {
        return reason == null ? "" : reason;
    }

    public void setReason( String reason )
    {
        this.reason = reason;
    }

    public boolean isPriceUnit()
    {
        return priceIsUnit;
    }

    /**
     * Changes only the flag; the price numbers stay as they are, which suits values that already
     * match the new flag, such as values loaded from the database.
     */
    public void setPriceIsUnit( boolean isUnit )
    {
        setPriceIsUnit( isUnit, false );
    }

    /**
     * Does nothing if the flag is unchanged. With convert and a positive quantity, only positive
     * prices are rescaled, and unit prices are kept scaled by 100 relative to totals. For example,
     * a total of 1500 for quantity 3 becomes 1500*100/3 = 50000, and back gives 50000*3/100 =
     * 1500. Integer division truncates, so 1000 becomes 33333 and then 999.
     */
    public void setPriceIsUnit( boolean isUnit, boolean convert )
    {
        if( isUnit == priceIsUnit )
            return;
        priceIsUnit = isUnit;
        if( convert && quantity > 0 )
        {
            if( isUnit )
            {
                if( costPrice > 0 )
                    costPrice = costPrice * 100 / quantity;
                if( salePrice > 0 )
                    salePrice = salePrice * 100 / quantity;
            }
            else
            {
                if( costPrice > 0 )
                    costPrice = costPrice * quantity / 100;
                if( salePrice > 0 )
                    salePrice = salePrice * quantity / 100;
            }
        }
    }

    /**
     * Makes sure the destination and source projects exist locally, then points the entry at their
     * local ids. It returns the destination if there is one, otherwise the source, otherwise null.
     * The source is resolved by id when positive, or else by name alone.
     */
    @Override
    public Project addProjectIfNecessary( long organizationId )
    {
        Project destProject = null;
        if( getProjectId() > 0 || getProjectName() != null && !getProjectName().isEmpty() )
        {
            destProject = addProjectIfNecessary( organizationId, getProjectId(), getProjectName() );
            setProjectId( destProject.getId() );
        }
        Project sourceProject = null;
        if( sourceProjectId > 0 )
        {
            sourceProject = addProjectIfNecessary( organizationId, sourceProjectId, sourceProjectName );
            sourceProjectId = sourceProject.getId();
        }
        else if( sourceProjectName != null && !sourceProjectName.isEmpty() )
        {
            sourceProject = addProjectIfNecessary( organizationId, sourceProjectId, sourceProjectName );
            sourceProjectId = sourceProject.getId();
        }
        return destProject == null ? sourceProject : destProject;
    }

    /**
     * Records the ids the server assigned as the remote ids of the local destination and source
     * projects; a missing key gives 0 through optLong.
     */
    @Override
    public void updateRemoteProjectId( JSONObject response )
    {
        if( getProjectId() > 0 )
            updateRemoteProjectId( getProjectId(), response.optLong( "dest_project_id" ) );
        if( sourceProjectId > 0 )
            updateRemoteProjectId( sourceProjectId, response.optLong( "source_project_id" ) );
    }

    @Override
    public void updateProjectIdFromEntry( ProjectEntry entry )
    {
        super.updateProjectIdFromEntry( entry );
        // Assumes entry is an Inventorylog and copies its source project id alongside the
        // inherited project id.
        sourceProjectId = ( (Inventorylog)entry ).getSourceProjectId();
    }

    @Override
    public List<Long> getCurrentProjects()
    {
        // Adds the source project, so an entry counts under both projects it touches.
        List<Long> currProjects = super.getCurrentProjects();
        if( sourceProjectId > 0 )
            currProjects.add( sourceProjectId );
        return currProjects;
    }

    @Override
    public List<Long> getStoredProjects()
    {
        // Adds the stored source_project_id value to the stored projects gathered by the
        // superclass.
        List<Long> storedProjects = super.getStoredProjects();
        storedProjects.add( getStoredProject( "source_project_id" ) );
        return storedProjects;
    }
}
