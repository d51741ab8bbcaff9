// Stand-in for com.matthewtamlin.sliding_intro_screen_library.DotIndicator of sliding-intro-screen, which no
// registry here serves: a row of dots, one per item, with the selected item's dot larger and darker. A change
// of selection can be animated, the old dot shrinking while the new one grows.
package com.matthewtamlin.sliding_intro_screen_library;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotIndicator extends View {

    private static final int SELECTED_COLOR = 0xFF616161;
    private static final int UNSELECTED_COLOR = 0xFFBDBDBD;
    private static final float SELECTED_DIAMETER_DP = 9;
    private static final float UNSELECTED_DIAMETER_DP = 6;
    private static final float SPACING_DP = 7;
    private static final long TRANSITION_MS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private final float density;

    private int numberOfItems;
    private int selectedItem;
    private int previousItem = -1;
    /** How far the selection has moved from previousItem to selectedItem, 0 to 1. */
    private float transition = 1;
    private ValueAnimator animator;

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Shows one dot per item. The selection is kept within the new range.
     */
    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
        selectedItem = Math.max(0, Math.min(selectedItem, numberOfItems - 1));
        previousItem = -1;
        requestLayout();
        invalidate();
    }

    public void setSelectedItem(int index, boolean animate) {
        if (animator != null) {
            animator.cancel();
        }
        previousItem = selectedItem;
        selectedItem = index;
        if (animate) {
            animator = ValueAnimator.ofFloat(0, 1).setDuration(TRANSITION_MS);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    transition = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            transition = 1;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float selectedDiameter = SELECTED_DIAMETER_DP * density;
        int width = (int) Math.ceil(numberOfItems * selectedDiameter
                + Math.max(0, numberOfItems - 1) * SPACING_DP * density) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(selectedDiameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /**
     * Draws the row centred in the view. Each dot's size and colour lie between the unselected and
     * the selected look by how selected it is at this point of the transition.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float selectedDiameter = SELECTED_DIAMETER_DP * density;
        float unselectedDiameter = UNSELECTED_DIAMETER_DP * density;
        float step = selectedDiameter + SPACING_DP * density;
        float rowWidth = numberOfItems * step - SPACING_DP * density;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2
                + selectedDiameter / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < numberOfItems; i++) {
            float selected = 0;
            if (i == selectedItem) {
                selected = transition;
            } else if (i == previousItem) {
                selected = 1 - transition;
            }
            paint.setColor((Integer) argbEvaluator.evaluate(selected, UNSELECTED_COLOR, SELECTED_COLOR));
            canvas.drawCircle(x + i * step, y,
                    (unselectedDiameter + (selectedDiameter - unselectedDiameter) * selected) / 2, paint);
        }
    }
}
