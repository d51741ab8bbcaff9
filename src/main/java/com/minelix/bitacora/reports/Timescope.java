/*
 * Integer codes for report time ranges: day, week, month or all.
 */
package com.minelix.bitacora.reports;

public class Timescope {
    public static final int DAY = 0;
    public static final int WEEK = 1;
    public static final int MONTH = 2;
    public static final int ALL = 3;
}
