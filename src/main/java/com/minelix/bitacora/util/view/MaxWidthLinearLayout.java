/*
 * Caps a LinearLayout's measured width at a size read from the maxWidth layout attribute and
 * leaves all other layout behavior to LinearLayout. The constructor reads the value once, and
 * onMeasure rewrites the width spec before the normal measure pass.
 */
package com.minelix.bitacora.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.minelix.bitacora.R;

/**
 * A {@link android.widget.LinearLayout} that constrains its width to a custom maximum.
 */
public class MaxWidthLinearLayout extends LinearLayout {
    private  int mMaxWidth = Integer.MAX_VALUE;

    public MaxWidthLinearLayout(final Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        // Without the attribute the width stays Integer.MAX_VALUE, meaning no cap.
        mMaxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, Integer.MAX_VALUE);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int givenWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Takes the smaller of the cap and the offered width, ignoring a cap of zero or less; for
        // example, a cap of 600 gives 600 when 1080 is offered and 400 when 400 is offered.
        int allowedWidth = mMaxWidth > 0 && mMaxWidth < givenWidth ? mMaxWidth : givenWidth;
        // The original mode is kept, so only the size shrinks.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(allowedWidth, MeasureSpec.getMode(widthMeasureSpec));

        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
    }
}
