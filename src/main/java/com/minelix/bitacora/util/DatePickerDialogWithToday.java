/*
 * A date picker dialog with an extra neutral button that sends today's date to the same callback
 * as a normal date choice, then closes the dialog. The picker widget itself is not moved to today.
 */
package com.minelix.bitacora.util;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.minelix.bitacora.R;

import java.util.Calendar;

public class DatePickerDialogWithToday extends DatePickerDialog {

    public DatePickerDialogWithToday(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        this.setButton(DatePickerDialog.BUTTON_NEUTRAL, getContext().getString(R.string.today), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH is zero-based, like the month the picker passes to onDateSet, so
                // listeners handle both paths the same way.
                callBack.onDateSet(getDatePicker(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dismiss();
            }
        });
    }

}
