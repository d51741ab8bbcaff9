/*
 * Converts between default-locale decimal strings and fixed-point longs scaled by
 * 10^numberOfDecimals, using -1 for "no value" in both directions. getLong strips grouping
 * separators and pads or truncates the fraction. getString inserts grouping separators by hand and
 * trims trailing zeros from the fraction.
 */
package com.minelix.bitacora.util;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class DecimalLongConverter {


    private int numberOfDecimals;

    private long pow10;
    public DecimalLongConverter(int numberOfDecimals) {
        this.numberOfDecimals = numberOfDecimals;
        this.pow10 = 1;
        // pow10 = 10^numberOfDecimals, for example 100 for two decimals.
        for (int i = 0; i < numberOfDecimals; i++) pow10 *= 10;
    }

    public long getLong(String string) {

        if (string == null || string.isEmpty()) return -1;

        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
        String cleanString = string.replaceAll(Pattern.quote(String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator())), "");
        String[] parts = cleanString.split(Pattern.quote(String.valueOf(decimalSeparator)));
        if (parts.length == 2) {
            while(parts[1].length() < numberOfDecimals) parts[1] += "0";
            if (parts[1].length() > numberOfDecimals) parts[1] = parts[1].substring(0, numberOfDecimals);
            // Long.valueOf throws NumberFormatException for a part that is not a number, such as
            // the empty integer part of ".5".
            return Long.valueOf(parts[0]) * pow10 + Long.valueOf(parts[1]);
        } else if (parts.length == 1) {
            return Long.valueOf(parts[0]) * pow10;
        }
        // More than one decimal separator yields -1.
        return -1;
    }

    public String getString(long value) {

        // -1 maps back to an empty string, which mirrors getLong.
        if (value == -1) return "";

        String sign = "";

        if (value < 0) sign = "-";
        if (value < 0) value = -value;

        long entero = value / pow10;

        String out = String.valueOf(entero);

        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
        char gs = decimalFormat.getDecimalFormatSymbols().getGroupingSeparator();
        int numd = decimalFormat.getGroupingSize();
        int d = numd;
        int ncoma = 0;
        // Inserts a separator every groupingSize digits from the right. ncoma counts the
        // separators already inserted so the offsets skip them. With size 3, "1234567" becomes
        // "1234,567" and then "1,234,567".
        while (d < out.length() - ncoma) {
            out = out.substring(0, out.length() - d - ncoma) + String.valueOf(gs) + out.substring(out.length() - d - ncoma);
            d += numd;
            ncoma++;
        }

        // A fraction is added only when it is nonzero. It is zero-padded to numberOfDecimals
        // digits, then trailing zeros are trimmed, so with 2 decimals 350 becomes "3.50" and then
        // "3.5". The trim stops at the last nonzero fraction digit.
        if (value % pow10 != 0) {
            out += decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();
            String decimales = String.valueOf(value % pow10);
            while (decimales.length() < numberOfDecimals) decimales = "0" + decimales;
            out += decimales;
            while(out.substring(out.length() - 1, out.length()).equals("0")) {
                out = out.substring(0, out.length() - 1);
            }
        }


        return sign + out;
    }

}
