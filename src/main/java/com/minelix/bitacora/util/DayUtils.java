/*
 * Date helpers for days stored as yyyyMMdd ints, which sort in date order. Conversions go through
 * the shared dayFormat. Arithmetic parses a day back to a Date and uses Calendar, while field
 * access splits the digits with integer division. The week and month bounds are based on the
 * current time in the default locale.
 */
package com.minelix.bitacora.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DayUtils {



    /**
     * Every helper here formats and parses days through this one instance, in the default time
     * zone.
     */
    static final public DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    static public int getToday() {
        return getDayForDate(new Date());
    }

    static public int getDayForDate(Date date) {
        return Integer.parseInt(dayFormat.format(date));
    }

    /**
     * Calendar.add rolls across month and year ends. If parsing fails, the input day comes back
     * unchanged.
     */
    static public int getDayWithOffset(int day, int offset) {

        try {
            Date date = dayFormat.parse(String.valueOf(day));

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTime(date);
            calendar.add(Calendar.DATE, offset);
            return (getDayForDate(calendar.getTime()));

        } catch (ParseException e) {
            e.printStackTrace();
            return day;
        }
    }

    static public int getOffsetBetweenDays(int day, int thenDay) {


        try {
            Date date = dayFormat.parse(String.valueOf(day));
            Date thenDate = dayFormat.parse(String.valueOf(thenDay));

            // Millisecond division gives only a rough day count, since both dates are local
            // midnights. The two loops then step the offset until adding it to day lands exactly
            // on thenDay, using the fact that yyyyMMdd ints compare like dates.
            int epochDay = (int) (date.getTime() / 1000 / 60 / 60 / 24);
            int thenEpochDay = (int) (thenDate.getTime() / 1000 / 60 / 60 / 24);

            int roughOffset = thenEpochDay - epochDay;

            while (getDayWithOffset(day, roughOffset) < thenDay) roughOffset++;
            while (getDayWithOffset(day, roughOffset) > thenDay) roughOffset--;

            return roughOffset;

        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Splitting is plain integer division with no range checks: 12345678 gives year 1234, month
     * 5678/100 = 56 and day 78.
     */
    static public int year(int day) {
        return day / 10000;
    }

    static public int month(int day) {

        return (day % 10000) / 100;
    }

    static public int dayOfMonth(int day) {
        return (day % 100);
    }

    static public int day(int year, int month, int dayOfMonth) {

        // Month and day are zero-padded to two digits. The year is not padded, so a year below
        // 1000 yields fewer than eight digits.
        return Integer.parseInt("" + year
                + (month < 10 ? "0" : "") + month
                + (dayOfMonth < 10 ? "0" : "") + dayOfMonth);
    }

    static public int getFirstDayOfCurrentWeek() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Sunday (1) sorts before Monday (2), so it becomes 8 and steps back 6 days. Weeks
        // therefore start on Monday in every locale, and a Wednesday (4) steps back 2 days.
        if (dayOfWeek < Calendar.MONDAY) dayOfWeek += 7;
        return getDayWithOffset(DayUtils.getToday(), -(dayOfWeek - Calendar.MONDAY));
    }


    static public int getLastDayOfCurrentWeek() {
        return getDayWithOffset(getFirstDayOfCurrentWeek(), 6);
    }

    static public int getFirstDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int month = calendar.get(Calendar.MONTH);
        return day(calendar.get(Calendar.YEAR), month + 1, 1);
    }

    static public int getLastDayOfCurrentMonth() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int month = calendar.get(Calendar.MONTH);
        // getActualMaximum gives the length of the current month, for example 28 or 29 for
        // February.
        return day(calendar.get(Calendar.YEAR), month + 1, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
