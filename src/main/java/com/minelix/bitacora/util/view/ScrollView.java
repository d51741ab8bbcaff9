/*
 * Extends the platform ScrollView with a settable listener that receives each scroll position
 * change along with the previous position. onScrollChanged first lets the platform handle the
 * change, then forwards the new and old offsets to the listener with this view as the source.
 */
package com.minelix.bitacora.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScrollView extends android.widget.ScrollView {

    public interface OnScrollChangeListener {
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Holds at most one listener; a later call to the setter replaces it, and passing null removes
     * it.
     */
    private OnScrollChangeListener onScrollChangeListener;

    public ScrollView (Context context) {
        super(context);
    }

    public ScrollView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
        this.onScrollChangeListener=onScrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without a listener set, a scroll change is only applied.
        if (onScrollChangeListener != null)
            onScrollChangeListener.onScrollChange(this,l,t,oldl,oldt);
    }
}
