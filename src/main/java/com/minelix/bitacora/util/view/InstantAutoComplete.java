/*
 * Makes an autocomplete field that filters on any text length, including none, and opens the full
 * suggestion list when an empty field gains focus. The focus handler posts a delayed task on the
 * shared Bitacora handler, and that task rechecks focus and window attachment before it filters
 * and shows the dropdown.
 */
package com.minelix.bitacora.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.minelix.bitacora.Bitacora;

public class InstantAutoComplete extends AutoCompleteTextView {
    public InstantAutoComplete(Context context) {
        super(context);
        this.setDropDownVerticalOffset(0);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setDropDownVerticalOffset(0);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setDropDownVerticalOffset(0);
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run with zero typed characters, so an empty query can
        // still produce suggestions.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null && getText().length() == 0) {
            // Show all suggestions shortly after gaining focus on an empty field
            Bitacora.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The field may have lost focus or been detached during the 300 ms delay, and
                    // in that case the task does nothing.
                    if (isFocused() && getWindowToken() != null) {
                        performFiltering(getText(), 0);
                        showDropDown();
                    }
                }
            }, 300);
        }
    }
}
