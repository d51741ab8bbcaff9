/*
 * Accepts an edit only when the resulting whole text parses as an int between min and max
 * inclusive; otherwise the typed text is dropped.
 */
package com.minelix.bitacora.util;

import android.text.InputFilter;
import android.text.Spanned;

public class CappedInputFilter implements InputFilter {

    private int min;
    private int max;

    public CappedInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        String destString = dest.toString();

        // Rebuilds the text as it would be after the edit, with dest[dstart, dend) replaced by
        // source[start, end).
        String allegedDest = destString.substring(0, dstart) + source.subSequence(start, end) + destString.substring(dend);

        if (shouldChangeToReplacementString(allegedDest)) {
            return null; // Keep original
        } else {
            return ""; // Delete input
        }
    }

    /**
     * Empty or non-numeric text makes parseInt throw and yields false. For example, with min 10 a
     * first typed digit 5 gives 5, which is rejected.
     */
    private boolean shouldChangeToReplacementString(String string) {
        try {
            final int value = Integer.parseInt(string);
            return (value >= min && value <= max);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
