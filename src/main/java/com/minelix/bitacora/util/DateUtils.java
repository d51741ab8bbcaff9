/*
 * Parses web service timestamps into epoch milliseconds, using a UK-locale pattern with
 * milliseconds and a numeric zone offset.
 */
package com.minelix.bitacora.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    public static long timeFromWSResponse(String date) throws ParseException {
        DateFormat df = getWsDateFormat();
        // The Z pattern letter expects a numeric offset, so each literal Z (UTC) is rewritten as
        // +0000 before parsing.
        String dateWith0000Gmt = date.replaceAll("Z", "+0000");

        return df.parse(dateWith0000Gmt).getTime();
    }

    public static DateFormat getWsDateFormat() {
        // A fresh formatter on each call means no formatter state is shared between callers.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK);
    }
}
