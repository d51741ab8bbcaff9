/*
 * A View that draws one line of text character by character, spreading any width beyond the text's
 * natural width across the gaps between characters. calcMetrics measures each glyph and the offset
 * to its neighbour, storing them with a minimum width. onDraw recomputes these metrics, and
 * drawChars places each character from them plus its share of the extra width. getYBaseline picks
 * the vertical position from the gravity. Text, typeface, size and colour come from setters, and
 * only setText triggers relayout and redraw.
 */
package com.minelix.bitacora.typeface.justified;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class JustifiedTextView extends View
{
    /**
     * Holds all font state; the typeface, size and colour setters change it without invalidating
     * the view.
     */
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    int gravity;
    String text;
    Rect bounds = new Rect();
    /**
     * widths[i] is the right bound of character i measured alone; spaces has one entry fewer, one
     * per gap between neighbours.
     */
    List<Integer> widths = new ArrayList<Integer>();
    List<Integer> spaces = new ArrayList<Integer>();
    int minimumWidth;

    public JustifiedTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (!isInEditMode())
        {
            // Recomputed on every draw so paint changes made since the last measure take effect.
            calcMetrics();
            // Without text there are no metrics and nothing to draw.
            if (!widths.isEmpty()) drawChars(canvas);
        }
    }

    public void calcMetrics()
    {
        // A null text is treated as empty: lists cleared and minimumWidth 0.
        int length = this.text == null ? 0 : this.text.length();
        int acum;
        minimumWidth = 0;
        int prevWidth;
        this.widths.clear();
        this.spaces.clear();
        if (length == 0) return;
        acum = prevWidth = 0;
        // The first character starts at x 0, so only its own right bound is counted.
        this.getPaint().getTextBounds(text, 0, 1, bounds);
        prevWidth = bounds.right;
        widths.add(prevWidth);
        acum += prevWidth;
        for (int i = 1; i < length; ++i)
        {
            // advance of the previous char measured together with the current one
            this.getPaint().getTextBounds(this.text, i - 1, i + 1, bounds);
            // diff is how far the pair's right edge extends past character i-1's own, i.e. the
            // advance character i adds in context.
            int diff = bounds.right - prevWidth;
            this.getPaint().getTextBounds(this.text, i, i + 1, bounds);
            int width = bounds.right;
            // widths[i-1] + spaces[i-1] equals the pair's right bound minus character i's own
            // right bound: the offset from character i-1's origin to character i's, which
            // drawChars uses to place it.
            spaces.add(diff - width);
            widths.add(width);
            acum += diff;
            prevWidth = width;
        }
        // One density unit, 1 dp in pixels, of slack is added to the summed advances.
        minimumWidth = (int) (acum + getResources().getDisplayMetrics().density);
    }

    private void drawChars(Canvas canvas)
    {
        int acum = 0;
        int spacing = 0;
        int length = this.text.length();
        int slots = length - 1;
        // Negative when the view is narrower than the text, which shrinks the gaps instead.
        int extra = this.getWidth() - minimumWidth;
        int yBaseline = this.getYBaseline();
        canvas.drawText(this.text, 0, 1, 0, yBaseline, getPaint());
        for (int i = 1; i < length; ++i)
        {
            // Remaining extra is split over the remaining gaps so integer remainders go to the
            // later gaps: 10 px over 4 gaps gives 2, 2, 3, 3. A one-character text never enters
            // the loop, so slots is never 0 here.
            spacing = extra / slots;
            extra -= spacing;
            --slots;
            canvas.drawText(this.text, i, i + 1, acum + spacing + this.widths.get(i - 1) + this.spaces.get(i - 1), yBaseline, this.getPaint());
            acum = acum + spacing + this.widths.get(i - 1) + this.spaces.get(i - 1);
        }
    }

    /**
     * Value from the last calcMetrics, 0 before the first call; it does not reflect the minWidth
     * attribute.
     */
    @Override
    public int getMinimumWidth()
    {
        //Return minimum width that fits
        return minimumWidth;
    }

    /**
     * Only the vertical bits are used, by getYBaseline; the view is not redrawn here.
     */
    public void setGravity( int gravity )
    {
        this.gravity = gravity;
    }

    public void setText( String text )
    {
        this.text = text;
        // Layout is requested so JustifiedLayout re-measures the width, then a redraw.
        requestLayout();
        invalidate();
    }

    private int getYBaseline(){
        float scale = this.getResources().getDisplayMetrics().density;
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if ( verticalGravity == Gravity.BOTTOM ){
            return (int)(getHeight() - this.getPaint().descent());
        }else if ( verticalGravity == Gravity.TOP ){
            // ascent is negative, so -ascent puts glyph tops at y 0; subtracting scale lifts the
            // baseline one dp higher.
            return (int)(-this.getPaint().ascent() - scale);
        }
        // Any other gravity (none set, or centred) centres the text vertically.
        return (int)((getHeight() - this.getPaint().ascent() - this.getPaint().descent()) / 2);
    }

    private TextPaint getPaint(){
        return paint;
    }

    public void setTypeface( Typeface typeface ){
        this.getPaint().setTypeface( typeface );
    }

    public void setTextSize( int size )
    {
        float scale = this.getResources().getDisplayMetrics().density;
        // size is in dp and is converted to pixels: 16 at density 2 gives 32 px.
        this.getPaint().setTextSize( size * scale );
    }

    public void setTextColor( int color )
    {
        this.getPaint().setColor( color );
    }
}
