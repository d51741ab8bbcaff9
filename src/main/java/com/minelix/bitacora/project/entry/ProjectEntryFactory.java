/*
 * Builds the matching project entry subclass (work, personnel, inventory or progress log) from a
 * parcel, from a JSON object or from a bare type byte. The parcel path reads a leading type byte
 * and hands the rest of the parcel to the subclass constructor. The JSON path turns the
 * "extension_type" text into the same byte codes and fills a blank entry through make(byte) and
 * readJSON. All three paths return null for a kind they don't know instead of throwing.
 */
package com.minelix.bitacora.project.entry;

import android.os.Parcel;

import com.minelix.bitacora.project.inventory.Inventorylog;
import com.minelix.bitacora.project.personnel.Personnellog;
import com.minelix.bitacora.project.progress.Progresslog;
import com.minelix.bitacora.project.worklog.Worklog;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectEntryFactory {
    public static ProjectEntry make (Parcel parcel) {
        // The type byte is consumed here, so each subclass constructor starts reading at the first
        // field after it; the parcel must therefore begin with this byte.
        byte type = parcel.readByte();
        if (type == ProjectEntryType.WORKLOG) {
            return new Worklog(parcel);

        } else if (type == ProjectEntryType.PERSONNEL) {
            return new Personnellog(parcel);

        } else if (type == ProjectEntryType.INVENTORY) {
            return new Inventorylog(parcel);

        } else if (type == ProjectEntryType.PROGRESS) {
            return new Progresslog(parcel);
        }

        return null;
    }

    public static ProjectEntry make(JSONObject jsonObject, boolean allDetails) throws JSONException, ParseException{
        // getString throws JSONException when "extension_type" is missing; a known name is matched
        // ignoring case, so "Worklog" and "WORKLOG" both work.
        String extensionType = jsonObject.getString("extension_type");
        // 0 matches no ProjectEntryType code, so an unknown extension type falls through
        // make(byte) to null.
        byte type = 0;

        if (extensionType.equalsIgnoreCase("worklog")) {
            type = ProjectEntryType.WORKLOG;

        } else if (extensionType.equalsIgnoreCase("personnellog")) {
            type = ProjectEntryType.PERSONNEL;

        } else if (extensionType.equalsIgnoreCase("inventorylog")) {
            type = ProjectEntryType.INVENTORY;

        } else  if (extensionType.equalsIgnoreCase("progresslog")) {
            type = ProjectEntryType.PROGRESS;
        }

        ProjectEntry entry = make(type);
        // The value readJSON returns is passed straight back to the caller.
        return entry != null ? entry.readJSON(jsonObject, allDetails) : null;
    }

    public static ProjectEntry make (byte type) {
        if (type == ProjectEntryType.WORKLOG) {
            return new Worklog();

        } else if (type == ProjectEntryType.PERSONNEL) {
            return new Personnellog();

        } else if (type == ProjectEntryType.INVENTORY) {
            return new Inventorylog();

        }  else if (type == ProjectEntryType.PROGRESS) {
            return new Progresslog();
        }

        return null;
    }
}
