/*
 * Accepts an edit only if the resulting text is an unsigned decimal in the default locale's
 * format, with at most numberOfDecimals fraction digits and at most 16 characters besides one
 * decimal separator. Grouping separators are stripped before checking, so they are allowed in any
 * position. Empty text is accepted, so the field can be cleared.
 */
package com.minelix.bitacora.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    private int numberOfDecimals;

    public DecimalInputFilter(int numberOfDecimals) {
        this.numberOfDecimals = numberOfDecimals;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String destString = dest.toString();

        // The text as it would be after the edit, with dest[dstart, dend) replaced by
        // source[start, end).
        String allegedDest = destString.substring(0, dstart) + source.subSequence(start, end) + destString.substring(dend);

        if (shouldChangeToReplacementString(allegedDest)) {
            return null; // Keep original
        } else {
            return ""; // Delete input
        }
    }

    public boolean shouldChangeToReplacementString(String string) {

        try {

            if (string.isEmpty()) return true;

            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
            char decimalSeparator = decimalFormat.getDecimalFormatSymbols().getDecimalSeparator();

            // Grouping separators are removed before counting, so "1,234" is checked as "1234"
            // when the grouping separator is a comma.
            String cleanString = string.replaceAll(Pattern.quote(String.valueOf(decimalFormat.getDecimalFormatSymbols().getGroupingSeparator())), "");

            if (numberOfDecimals == 0) {
                if (cleanString.contains(String.valueOf(decimalSeparator))) return false;
            }

            // One decimal separator is not counted. For example, sixteen digits plus a separator
            // pass, and seventeen digits fail.
            if (cleanString.length() - (cleanString.contains(String.valueOf(decimalSeparator)) ? 1 : 0) > 16) {
                return false;
            }

            // split drops trailing empty strings, so "12." becomes ["12"] and a trailing separator
            // is accepted while typing. ".5" gives ["", "5"], and the empty part fails
            // isPureDigits. Three or more parts fall through to false. With 2 decimals, "3.456"
            // fails on length.
            String[] parts = cleanString.split(Pattern.quote(String.valueOf(decimalSeparator)));




            if (parts.length == 2) {
                return isPureDigits(parts[0])  && isPureDigits(parts[1]) && (parts[1].length() <= numberOfDecimals);
            } else if (parts.length == 1) {
                return isPureDigits(parts[0]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isPureDigits(String string) {
        return string.matches("\\d+");
    }
}
