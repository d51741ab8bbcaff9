/*
 * A LinearLayout whose width is set to its widest JustifiedTextView child. Before the normal
 * measure pass it has each such child compute its metrics and reads its minimum width. The largest
 * value then becomes an EXACTLY width spec passed to LinearLayout.
 */
package com.minelix.bitacora.typeface.justified;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class JustifiedLayout extends LinearLayout
{

    public JustifiedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        JustifiedTextView textView;
        int maxWidth = 0;
        // Children are scanned last to first and all other view types are ignored; in edit mode
        // the loop breaks at the first justified child, leaving maxWidth at 0.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (!(v instanceof JustifiedTextView)) {
                continue;
            }
            if (isInEditMode()){
                break;
            }
            textView = (JustifiedTextView) v;
            // calcMetrics must run first because getMinimumWidth only returns the value cached by
            // the last calculation.
            textView.calcMetrics();
            int w = textView.getMinimumWidth();
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        // Zero means no justified child, only empty texts, or edit mode; the parent's spec is then
        // used unchanged. Otherwise children of 120 and 90 px force a width of exactly 120 px,
        // whatever the parent allowed.
        if (maxWidth == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(maxWidth,
                            MeasureSpec.EXACTLY),
                    heightMeasureSpec);
        }
    }
}
