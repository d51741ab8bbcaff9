/*
 * Models a personnel project entry: a name, either entrance and exit times or a minutes total, a
 * salary and a payment status. It carries these across Parcel and JSON, and its factory methods
 * supply the matching table, list item, edit form and progress dialog helper. Numeric fields use
 * -1 for "not set". The mode from isHours() decides whether toJSON and PersonnellogTable write
 * entrance and exit or write minutes, so saved output never holds both forms.
 */
package com.minelix.bitacora.project.personnel;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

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

public class Personnellog extends ProjectEntry
{
    private String name;
    /**
     * -1 means unset, and each writer checks for a value of at least zero before emitting it.
     */
    private int entrance = -1;
    private int exit = -1;
    private long salary = -1;
    private byte paymentStatus = 0;
    private int minutes = -1;
    /**
     * Boxed so that null can mean "never set". It is neither written to the Parcel nor read from
     * JSON, so on those copies it stays null and isHours() falls back to the minutes check.
     */
    private Boolean isHours;

    public Personnellog() {}

    public Personnellog(Parcel in)
    {
        // Fields are read in the same order writeToParcel writes them after the base fields. The
        // leading type byte that writeToParcel writes is not read here.
        super(in);
        name = in.readString();
        entrance = in.readInt();
        exit = in.readInt();
        minutes = in.readInt();
        salary = in.readLong();
        paymentStatus = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The type byte goes before the base fields, ahead of everything the Parcel constructor
        // reads.
        dest.writeByte(ProjectEntryType.PERSONNEL);
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeInt(entrance);
        dest.writeInt(exit);
        dest.writeInt(minutes);
        dest.writeLong(salary);
        dest.writeByte(paymentStatus);
    }

    @Override
    public ProjectEntry readJSON(JSONObject json, boolean remote) throws JSONException, ParseException {
        super.readJSON(json, remote);
        // The specific fields come from a nested "extension" object, whereas toJSON puts them at
        // the top level of the base object.
        JSONObject extension = json.getJSONObject("extension");
        name = extension.getString("name");
        // Missing or non-numeric values become -1, the unset marker, while payment_status falls
        // back to 0 instead.
        entrance = extension.optInt("entrance", -1);
        exit = extension.optInt("exit", -1);
        minutes = extension.optInt("minutes", -1);
        salary = extension.optLong("salary", -1);
        paymentStatus = (byte) extension.optInt("payment_status");
        return this;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject object = super.toJSON();
        object.put("name", name);
        // Example: with minutes 90 and isHours never set, isHours() is true, so entrance and exit
        // go out as JSON null even if set, and minutes goes out as 90.
        object.put("entrance", entrance >= 0 && !isHours() ? entrance : JSONObject.NULL);
        object.put("exit", exit >= 0 && !isHours() ? exit : JSONObject.NULL);
        object.put("minutes", minutes >= 0 && isHours() ? minutes : JSONObject.NULL);
        object.put("salary", salary >= 0 ? salary : JSONObject.NULL);
        object.put("payment_status", paymentStatus);
        return object;
    }

    @Override
    public ProjectEntryExtensionTable getExtensionTable() {
        return new PersonnellogTable();
    }

    @Override
    public ProjectEntryViewHolder makeRecyclerItemViewHolder(View itemView) {
        return new PersonnellogViewHolder(itemView);
    }

    @Override
    public EditProjectEntryHelper makeEditHelper(BaseEditProjectEntryActivity activity, View decor) {
        return new EditPersonnellogHelper(activity, decor, this);
    }

    @Override
    public ProgresslogDialogProjectEntryHelper makeProgresslogDialogHelper(Context context) {
        return new ProgresslogDialogPersonnellogHelper(context, this);
    }

    public String getName() {
        // Never returns null, because an unset name reads as an empty string.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEntrance() {
        return entrance;
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    public int getExit() {
        return exit;
    }

    public void setExit(int exit) {
        this.exit = exit;
    }

    public long getSalary() {
        return salary;
    }

    public void setSalary(long salary) {
        this.salary = salary;
    }

    public byte getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(byte paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setIsHours(boolean isHours) {
        this.isHours = isHours;
    }

    /**
     * Falls back to whether minutes are set when no explicit value was given.
     */
    public boolean isHours() {
        // Example: when isHours was never set, minutes 0 gives true and minutes -1 gives false.
        return isHours == null ? minutes >= 0 : isHours;
    }

    @Override
    public String getPostEndpoint() {
        return "personnellogs";
    }

    @Override
    public byte getType()
    {
        return ProjectEntryType.PERSONNEL;
    }

    @Override
    public int recyclerItemLayoutId()
    {
        return R.layout.personnellog_list_item;
    }
}
