package com.minelix.bitacora.project.entry.open;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.minelix.bitacora.R;
import com.minelix.bitacora.util.DayUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether an entry stays open over several days: from its start day (the entry's day) until its
 * end day, finished by progress logs. A progressive entry advances in percent steps; any other
 * open entry is finished by one log of 100. Days are DayUtils days (yyyyMMdd).
 */
public class OpenState implements Parcelable {

    public static final Creator<OpenState> CREATOR = new Creator<OpenState>() {
        @Override
        public OpenState createFromParcel(Parcel in) {
            return new OpenState(in);
        }

        @Override
        public OpenState[] newArray(int size) {
            return new OpenState[size];
        }
    };

    private boolean open;
    private boolean progressive;
    private int progress;
    private int startDay;
    private int endDay;

    public OpenState() {}

    protected OpenState(Parcel in) {
        // The read order must match writeToParcel.
        open = in.readByte() == 1;
        progressive = in.readByte() == 1;
        progress = in.readInt();
        startDay = in.readInt();
        endDay = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (open ? 1 : 0));
        dest.writeByte((byte) (progressive ? 1 : 0));
        dest.writeInt(progress);
        dest.writeInt(startDay);
        dest.writeInt(endDay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void copy(OpenState other) {
        open = other.open;
        progressive = other.progressive;
        progress = other.progress;
        startDay = other.startDay;
        endDay = other.endDay;
    }

    /* WS JSON */

    /**
     * Reads the flat keys of an entry reply: "open", "progressive" (booleans), "progress" (0-100)
     * and "end_day". The start day is the entry's "day"; a missing end day reads as that day.
     */
    public void readFromJSON(JSONObject entryJson) {
        open = entryJson.optBoolean("open");
        progressive = entryJson.optBoolean("progressive");
        progress = entryJson.optInt("progress");
        startDay = entryJson.optInt("day");
        endDay = entryJson.optInt("end_day", startDay);
    }

    /**
     * Writes "open" always, and "progressive", "progress" and "end_day" for an open entry.
     */
    public void addToJSON(JSONObject entryJson) throws JSONException {
        entryJson.put("open", open);
        if (open) {
            entryJson.put("progressive", progressive);
            entryJson.put("progress", progress);
            entryJson.put("end_day", endDay);
        }
    }

    /**
     * Chip text of an open entry, e.g. "Until Mar 5, 2024", followed by the progress once there
     * is some.
     */
    public String getShortDescription(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(DayUtils.year(endDay), DayUtils.month(endDay) - 1, DayUtils.dayOfMonth(endDay));
        String endDate = android.text.format.DateFormat.getMediumDateFormat(context).format(calendar.getTime());
        String description = context.getString(R.string.open_entry_until, endDate);
        return progress > 0 ? description + " · " + progress + "%" : description;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isProgressive() {
        return progressive;
    }

    public void setProgressive(boolean progressive) {
        this.progressive = progressive;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

}
