/*
 * Model for a worklog project entry: worklog type, quantity, title, cost and sale prices,
 * provider, payment status and whether prices are per unit or total, on top of ProjectEntry. It
 * converts to and from a Parcel and JSON, WorklogTable maps it to a database row, and it creates
 * its list view holder, edit helper and progress-log dialog helper. Quantity and prices use -1 for
 * unset, and every serialiser turns negatives into null. The title and provider getters turn null
 * into an empty string.
 */
package com.minelix.bitacora.project.worklog;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.project.entry.ProjectEntry;
import com.minelix.bitacora.project.entry.ProjectEntryViewHolder;
import com.minelix.bitacora.project.entry.db.ProjectEntryExtensionTable;
import com.minelix.bitacora.project.entry.edit.BaseEditProjectEntryActivity;
import com.minelix.bitacora.project.entry.edit.EditProjectEntryHelper;
import com.minelix.bitacora.project.progress.ProgresslogDialogProjectEntryHelper;
import com.minelix.bitacora.project.entry.ProjectEntryType;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Worklog extends ProjectEntry {
	// quantity and price are stored in cents
	private byte worklogType;
	/**
	 * -1 means unset. toJSON and WorklogTable write negatives as null, and readers fall back to
	 * -1.
	 */
	private long quantity = -1, costPrice = -1, salePrice = -1;
	private String title, provider;
	private byte paymentStatus;
	private boolean priceIsUnit;

	public Worklog() {
		// New entries take the type last recorded by EditWorklogHelper.
		this.worklogType = Bitacora.configuration.getNewWorklogEntryType();
		this.paymentStatus = WorklogType.PaymentStatus.NA;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them after the superclass data, so
	 * any change must be made in both.
	 */
	public Worklog(Parcel p) {
		super(p);
		
		this.worklogType = p.readByte();
		this.quantity = p.readLong();
		this.title = p.readString();
		this.costPrice = p.readLong();
		this.salePrice = p.readLong();
		this.provider = p.readString();
		this.paymentStatus = p.readByte();
		this.priceIsUnit = p.readByte() == 1;
	}

	@Override
	public void writeToParcel(Parcel p, int flags)
	{	
		// This tag comes before the superclass data and is not read by Worklog(Parcel), so it must
		// be consumed before that constructor runs.
		p.writeByte(ProjectEntryType.WORKLOG);
		
		super.writeToParcel(p, flags);
		
		p.writeByte(this.worklogType);
		p.writeLong(this.quantity);
		p.writeString(this.title);
		p.writeLong(this.costPrice);
		p.writeLong(this.salePrice);
		p.writeString(this.provider);
		p.writeByte(this.paymentStatus);
		p.writeByte((byte) (this.priceIsUnit ? 1 : 0));
	}

	@Override
	public ProjectEntry readJSON(JSONObject json, boolean fullRead) throws JSONException, ParseException {
		super.readJSON(json, fullRead);
		
		JSONObject ext = json.getJSONObject("extension");
		this.worklogType = (byte) ext.getInt("worklog_type");
		// Absent or non-numeric values fall back to -1, the unset marker.
		this.quantity = ext.optLong("quantity", -1);
		this.title = ext.getString("title");
		this.costPrice = ext.optLong("cost_price", -1);
		this.salePrice = ext.optLong("sale_price", -1);
		// Checked first because optString on a JSON null yields the text "null" rather than an
		// empty string.
		this.provider = ext.isNull("provider") ? "" : ext.optString("provider");
		// A missing status gives 0, which is PaymentStatus.NA.
		this.paymentStatus = (byte) ext.optInt("payment_status");
		this.priceIsUnit = ext.optInt("price_is_unit") == 1;
		
		return this;
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject dict = super.toJSON();
		
		dict.put("worklog_type", this.worklogType);
		// Unset (negative) values are sent as JSON null, mirroring the -1 fallback in readJSON.
		dict.put("quantity", this.quantity >= 0 ? this.quantity : JSONObject.NULL);
		dict.put("title", this.title);
		dict.put("cost_price", this.costPrice >= 0 ? this.costPrice : JSONObject.NULL);
		dict.put("sale_price", this.salePrice >= 0 ? this.salePrice : JSONObject.NULL);
		saveToJSONEvenIfNull(dict, "provider", this.provider);
		dict.put("payment_status", this.paymentStatus);
		dict.put("price_is_unit", priceIsUnit ? 1 : 0);

		return dict;
	}

	@Override
	public ProjectEntryExtensionTable getExtensionTable() {
		return new WorklogTable();
	}

	@Override
	public ProjectEntryViewHolder makeRecyclerItemViewHolder(View rootView)
	{
		return new WorklogViewHolder(rootView);
	}

	@Override
	public int recyclerItemLayoutId()
	{
		return R.layout.worklog_list_item;
	}

	@Override
	public EditProjectEntryHelper makeEditHelper(BaseEditProjectEntryActivity activity, View v)
	{
		return new EditWorklogHelper(activity, v, this);
	}

	@Override
	public ProgresslogDialogProjectEntryHelper makeProgresslogDialogHelper(Context context)
	{
		return new ProgresslogDialogWorklogHelper(context, this);
	}

	@Override
	public String getPostEndpoint()
	{
		return "worklogs";
	}

	// GETTERS AND SETTERS

	@Override
	public byte getType() {
		return ProjectEntryType.WORKLOG;
	}

	public byte getWorklogType()
	{
		return worklogType;
	}

	public void setWorklogType(byte type)
	{
		this.worklogType = type;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public String getTitle()
	{
		return title == null ? "" : title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	// prices are saved in cents
	public long getCostPrice()
	{
		return costPrice;
	}

	public void setCostPrice(long costPrice)
	{
		this.costPrice = costPrice;
	}

	public long getSalePrice()
	{
		return salePrice;
	}

	public void setSalePrice(long salePrice)
	{
		this.salePrice = salePrice;
	}

	public String getProvider() {
		return provider == null ? "" : provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public byte getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(byte paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public boolean isPriceUnit() {
		return priceIsUnit;
	}

	public void setPriceIsUnit(boolean priceIsUnit) {
		// Flips the flag without rescaling prices, which is what WorklogTable needs when loading a
		// stored row.
		setPriceIsUnit(priceIsUnit, false);
	}

	/**
	 * With keepTotal, prices are rescaled so the overall amount stays the same. Example: quantity
	 * 200 (2.00) and total cost 1000 (10.00) becomes unit cost 1000*100/200 = 500 (5.00). Back to
	 * total gives 500*200/100 = 1000. Integer division truncates, so quantity 300 gives 333 and
	 * back 999. No rescaling happens when quantity is not positive or when a price is unset or
	 * zero, but the flag still flips.
	 */
	public void setPriceIsUnit(boolean priceIsUnit, boolean keepTotal) {
		if (priceIsUnit != this.priceIsUnit) {
			this.priceIsUnit = priceIsUnit;
			if (keepTotal && quantity > 0) {
				if (priceIsUnit) {
					if (costPrice > 0) {
						costPrice = (costPrice * 100) / quantity;
					}
					if (salePrice > 0) {
						salePrice = (salePrice * 100) / quantity;
					}
				}
				else {
					if (costPrice > 0) {
						costPrice = (costPrice * quantity) / 100;
					}
					if (salePrice > 0) {
						salePrice = (salePrice * quantity) / 100;
					}
				}
			}
		}
	}
}
