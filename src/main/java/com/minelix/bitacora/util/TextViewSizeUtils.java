package com.minelix.bitacora.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextViewSizeUtils {
    /**
     * Shared by every method. Each public method sets typeface and size before measuring, and
     * splitIntoStringsThatFit relies on the values its caller set.
     */
    static TextPaint paint = new TextPaint();

    /**
     * Get size and lines for a String to be written in the specified Typeface and size em px.
     *
     * @param tf           The Typeface to use.
     * @param size         Font size in em px.
     * @param maxLineWidth Maximum line width in px.
     * @param text         The string.
     * @return An object containing the size and the lines,
     */
    public static SizeAndLines getSizeAndLines(Typeface tf, float size, int maxLineWidth, final String text) {
        paint.setTypeface(tf);
        paint.setTextSize(size);

        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> chunks = new ArrayList<>();
        // Splits on single whitespace characters, so repeated spaces produce empty chunks that are
        // joined back into the line.
        for (String chunk : text.split("\\s")) {
            // Strict less-than: a word exactly maxLineWidth wide goes to the splitter, which
            // returns it whole.
            if (paint.measureText(chunk) < maxLineWidth) {
                processFitChunk(maxLineWidth, lines, chunks, chunk);
            } else {
                List<String> splitChunks = splitIntoStringsThatFit(chunk, maxLineWidth);
                for (String subChunk : splitChunks) {
                    processFitChunk(maxLineWidth, lines, chunks, subChunk);
                }
            }

        }

        if (!chunks.isEmpty()) { // This is the last "line"
            lines.add(TextUtils.join(" ", chunks));
        }
        return new SizeAndLines(size, lines.size(), lines);
    }

    /**
     * Greedy fill: if adding the chunk makes the line reach the width, the line is emitted without
     * it and the chunk starts the next line.
     */
    private static void processFitChunk(float maxLineWidth, ArrayList<String> lines, ArrayList<String> chunks, String chunk) {
        chunks.add(chunk);
        String line = TextUtils.join(" ", chunks);
        float lineWidth = paint.measureText(line);

        if (lineWidth >= maxLineWidth) {
            chunks.remove(chunks.size() - 1);
            lines.add(TextUtils.join(" ", chunks));
            chunks.clear();
            chunks.add(chunk);
        }
    }

    public static class SizeAndLines {
        public float size;
        public int numLines;
        public List<String> strings;

        public SizeAndLines(float size, int numLines, List<String> strings) {
            this.size = size;
            this.numLines = numLines;
            this.strings = strings;
        }
    }

    /**
     * Returns the horizontal width of <code>text</code> with the given Typeface and a font size of
     * <code>size</code>.
     *
     * @param tf   The Typeface to use.
     * @param size Font size in em px.
     */
    public static float getWidth(Typeface tf, float size, String text) {
        paint.setTypeface(tf);
        paint.setTextSize(size);
        return paint.measureText(text);
    }

    /**
     * Returns <code>text</code> with a font size of <code>size</code> for a single line. If
     * <code>maxWidth</code> is not large enough, gives the substring that fits and adds an
     * ellipsis at the end.
     */
    public static CharSequence getOneLineCharSequence(Typeface tf, String text, float size,
                                                      final int maxWidth, boolean addEllipsis) {
        float width = getWidth(tf, size, text + (addEllipsis ? "\u2026" : ""));
        String result;
        if (maxWidth < width) {
            result = text;
            // With a text of one character or less, the loop does not run and the text is kept
            // unchanged.
            for (int i = 1; i < text.length(); i++) {
                result = text.substring(0, i) + "\u2026";
                float w = getWidth(tf, size, result);
                if (w > maxWidth) {
                    // The prefix one character shorter is the longest that fits.
                    result = text.substring(0, i - 1) + "\u2026";
                    break;
                }
            }
        } else {
            result = text + (addEllipsis ? "\u2026" : "");
        }
        SpannableString ss = new SpannableString(result);
        // Size is truncated to whole pixels.
        ss.setSpan(new AbsoluteSizeSpan((int) size), 0, result.length(), 0);
        return ss;
    }

    /**
     * Cuts where the width first reaches maxWidth. The character that overflowed starts the next
     * piece. Example: if "abcd" reaches it, "abc" is emitted and the next piece starts at "d".
     */
    private static List<String> splitIntoStringsThatFit(String text, float maxWidth) {
        if (TextUtils.isEmpty(text) || paint.measureText(text) <= maxWidth) {
            return Arrays.asList(text);
        }

        List<String> result = new ArrayList<>();
        int startPos = 0;
        for (int i = 1; i <= text.length(); i++) {
            String part = text.substring(startPos, i);
            float w = paint.measureText(part);
            if (w >= maxWidth) {
                //Allow to continue on next line from previous character
                result.add(text.substring(startPos, i - 1));
                startPos = i - 1;
            }
            // The remainder after the last cut is always added.
            final boolean isLastIteration = i == text.length();
            if (isLastIteration) {
                result.add(text.substring(startPos, i));
            }
        }
        return result;
    }

}
