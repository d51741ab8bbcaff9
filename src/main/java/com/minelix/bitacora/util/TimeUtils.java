/*
 * Converts between HH:MM strings, minute totals and [hour, minute] pairs, and compares or
 * subtracts times. Invalid strings read as 0 minutes, so they behave like 00:00.
 */
package com.minelix.bitacora.util;

public class TimeUtils {
    /**
     * A negative total gives an empty string; 125 gives 02:05.
     */
    public static String getString(int minTotal) {
        return minTotal < 0? "" :
            getString(minTotal / 60, minTotal % 60);
    }

    public static String getString(int hour, int min) {
        // Pads only to two digits, e.g. 9 and 5 give 09:05; larger hours are written in full.
        return (hour < 10? "0" : "") + hour +
            ":" + (min < 10? "0" : "") + min;
    }

    /**
     * Returns 0 for an invalid string, the same as for 00:00.
     */
    public static int minutes(String hora) {
        if (isValidString(hora)) {
            String[] splits = hora.split(":");
            return Integer.parseInt(splits[0]) * 60 + Integer.parseInt(splits[1]);
        } else {
            return 0;
        }
    }

    public static int[] hourAndMinute(String time) {
        int minutes = minutes(time);
        return new int[] {minutes / 60, minutes % 60};
    }

    /**
     * Exactly one colon and both parts numeric, e.g. 7:5 is valid but 24:00 or 12:30:00 is not; a
     * parse failure returns false.
     */
    public static boolean isValidString(String hora) {
        if (hora == null || hora.isEmpty()) return false;
        String[] splits = hora.split(":");
        if (splits.length == 2) {
            try {
                int horas = Integer.parseInt(splits[0]);
                int mins = Integer.parseInt(splits[1]);
                return horas < 24 && mins < 60 && horas >= 0 && mins >= 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns 1 when time1 is earlier, -1 when it is later and 0 when equal, e.g. 08:00 against
     * 09:30 gives 1.
     */
    public static int getOrder(String time1, String time2) {
        int[] hour1 = hourAndMinute(time1);
        int[] hour2 = hourAndMinute(time2);

        if (hour1[0] < hour2[0]) {
            return 1;
        } else if (hour1[0] > hour2[0]) {
            return -1;
        } else if (hour1[1] < hour2[1]) {
            return 1;
        } else if (hour1[1] > hour2[1]) {
            return -1;
        }
        return 0;
    }

    /**
     * Fractional hours from the first to the second, e.g. 480 and 570 give 1.5; negative when the
     * second is earlier.
     */
    public static double getHours(int minutesFirst, int minutesSecond) {
        return (minutesSecond - minutesFirst) / 60.0;
    }
}
