/*
 * Drives a view group that shows one day as month name, weekday and day of month, with the day
 * held as a yyyyMMdd int. setupDayCombo must be called before setDay, because setDay looks up its
 * labels in the stored view. A tap opens DatePickerDialogWithToday, and a long press jumps to
 * today. Picker results arrive in onDateSet and, like the long press, go through setDayAndReport.
 * That method updates the labels and notifies the listener only when the day actually changes,
 * while setDay alone updates silently.
 */
package com.minelix.bitacora.util;

import android.app.DatePickerDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.typeface.Typefaces;
import com.minelix.bitacora.typeface.justified.JustifiedTextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DayComboController implements DatePickerDialog.OnDateSetListener {

    OnDayChangedListener onDayChangedListener;
    View.OnClickListener onClickListener;
    /**
     * Current day as a yyyyMMdd int. It is 0 until setDay or setDayAndReport runs.
     */
    int day;
    ViewGroup dayComboView;

    public void setupDayCombo(ViewGroup dayComboView, OnDayChangedListener onDayChangedListener) {
        this.dayComboView = dayComboView;
        this.onDayChangedListener = onDayChangedListener;

        JustifiedTextView monthLong = dayComboView.findViewById(R.id.day_combo_month);
        JustifiedTextView dayOfWeekLong = dayComboView.findViewById(R.id.day_combo_day_of_week);

        monthLong.setTypeface(Bitacora.typefaces.get(Typefaces.Style.Bold));
        dayOfWeekLong.setTypeface(Bitacora.typefaces.get(Typefaces.Style.Regular));

        monthLong.setTextSize(17);
        dayOfWeekLong.setTextSize(8);

        monthLong.setTextColor(ContextCompat.getColor(dayComboView.getContext(), R.color.text_black));
        dayOfWeekLong.setTextColor(ContextCompat.getColor(dayComboView.getContext(), R.color.text_black));

        monthLong.setGravity(Gravity.BOTTOM);
        dayOfWeekLong.setGravity(Gravity.TOP);


        dayComboView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presentDatePicker();
                // The optional outside click listener runs after the picker has been opened.
                if (DayComboController.this.onClickListener != null) DayComboController.this.onClickListener.onClick(view);
            }
        });

        dayComboView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // Returning true consumes the long press, so no click follows it. The listener is
                // told only if today differs from the shown day.
                DayComboController.this.setDayAndReport(DayUtils.getToday());
                return true;
            }
        });


    }

    private void presentDatePicker() {
        // DayUtils months run from 1 to 12, while the picker expects 0 to 11, hence the - 1.
        DatePickerDialogWithToday dpd = new DatePickerDialogWithToday(dayComboView.getContext(), this, DayUtils.year(day), DayUtils.month(day) - 1, DayUtils.dayOfMonth(day));
        dpd.show();
    }

    public void setDay(int day) {
        this.day = day;
        JustifiedTextView monthLong = dayComboView.findViewById(R.id.day_combo_month);
        JustifiedTextView dayOfWeekLong = dayComboView.findViewById(R.id.day_combo_day_of_week);
        Calendar calendar = Calendar.getInstance();
        // Calendar takes zero-based months. getWeekdays() is indexed by DAY_OF_WEEK values
        // starting at 1, and getMonths() by zero-based MONTH, so both arrays line up directly.
        calendar.set(DayUtils.year(day), DayUtils.month(day) - 1, DayUtils.dayOfMonth(day));
        DateFormatSymbols symbols = new DateFormatSymbols();
        dayOfWeekLong.setText(symbols.getWeekdays()[calendar.get(Calendar.DAY_OF_WEEK)]);
        monthLong.setText(symbols.getMonths()[calendar.get(Calendar.MONTH)]);

        ((TextView) dayComboView.findViewById(R.id.day_combo_day_of_month)).setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
    }

    public void setDayAndReport(int day) {
        // Setting the same day again is ignored, so neither the labels nor the listener are
        // touched.
        if (day != this.day) {
            setDay(day);
            if (onDayChangedListener != null) {
                onDayChangedListener.dayComboDidChangeDay(this, this.day);
            }
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Converts the picker's zero-based month back to 1 to 12. For example, month 0 and day 5
        // give a value ending in 0105.
        setDayAndReport(DayUtils.day(year, month + 1, dayOfMonth));
    }

    public interface OnDayChangedListener {
        void dayComboDidChangeDay(DayComboController dayComboController, int newDay);
    }
}
