/*
 * Lets the user drag this view to move the boundary between a top view and a bot view inside a
 * RelativeLayout parent, then snaps the boundary to a height chosen by a SnapHeightProvider. On
 * touch down, detachViews changes the layout rules so the bot view is pinned to the parent top and
 * placed only by translationY. translate then changes that translation on every move and animation
 * step. When a snap ends, attachViews restores the rules, sizes the bot view to its visible part
 * and, after the next layout pass, turns the lists' leftover translations into scroll. currentY is
 * the boundary shared by the touch, tap and animation code, and setTopView and setBotView must be
 * called before the first touch because detaching reads both views' layout params.
 */
package com.minelix.bitacora.util;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SplitSlider extends FrameLayout {

    /**
     * Smallest top area in dp; the constructors turn it into minTranslation pixels, the lowest y
     * clamped lets the boundary reach, e.g. 300 px at density 2.
     */
    public static final int TOP_MIN_HEIGHT = 150;  // dp

    // Views.
    private View topView, botView;
    /**
     * Set only when the top view itself, or the bot view's first child, is a RecyclerView; each
     * place that uses them copes with null.
     */
    private RecyclerView topRecyclerView, botRecyclerView;
    /**
     * Views kept just above the boundary while detached; it starts with this slider, and
     * detachViews and translate give each one the same offset formula.
     */
    private List<View> viewsAboveBotView = new ArrayList<>();
    private OnLongClickListener onLongClickListener;

    private SnapHeightProvider snapHeightProvider;
    private KinematicsAnimator snapAnimator;

    private GestureDetector gestureDetector;

    /**
     * Boundary y in parent pixels, the top of the bot view; 0 means not read yet, so the first
     * detach takes it from botView.getTop().
     */
    private int currentY;
    private float touchDownY;
    /**
     * Finger y inside this view at the last ACTION_DOWN; subtracting it keeps the grabbed point
     * under the finger while dragging.
     */
    private float touchOffsetY;

    /**
     * Boundary at the moment of detaching; translateRecyclerView measures list offsets from it.
     */
    private int detachedY;  // Translation in pixels.
    /**
     * List translations computed right after detaching; translateRecyclerView moves them toward 0
     * from here.
     */
    private int detachedTopRecyclerTranslationY, detachedBotRecyclerTranslationY;
    /**
     * True between detachViews and attachViews; both return early on a repeated call, so a second
     * detach cannot overwrite detachedY.
     */
    private boolean areViewsDetached;

    private float minTranslation;
    /**
     * Negative means no limit; otherwise clamped keeps the boundary at least this far above the
     * parent bottom.
     */
    private float maxBotViewHeight = -1;  // pixels
    /**
     * Set once a tap or long press is handled, so the gesture's later moves and its ACTION_UP are
     * ignored until the next ACTION_DOWN.
     */
    private boolean singleTapDetected = false;

    public SplitSlider(Context context) {
        super(context);
        viewsAboveBotView.add(this);

        float density = getResources().getDisplayMetrics().density;
        minTranslation = TOP_MIN_HEIGHT * density;  // pixels.
        // Both rates are given in dp and scaled to pixels; each step value becomes the new
        // boundary through translate, and the end of the animation re-attaches the views.
        snapAnimator = new KinematicsAnimator(10000 * density, 5000 * density,
            new KinematicsAnimator.AnimationListener() {
                @Override
                public void onAnimationStep(float value) {
                    translate(value);
                }

                @Override
                public void onAnimationDone() {
                    attachViews();
                }
            });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (areViewsDetached) {
                    singleTapDetected = true;

                    int parentHeight = ((View) getParent()).getHeight();
                    int openBotViewHeight = snapHeightProvider != null ? snapHeightProvider.getOpenChildrenHeight(SplitSlider.this) : 0;
                    // y1 is where the boundary sits when open, and touchDownY is the boundary when
                    // the gesture began. Example: parent 2000 px, open height 600 px, density 2:
                    // y1 is 1400, and a start at 1404 gives 2 dp, so the snap goes toward
                    // parentHeight, a bot height of 0.
                    float y1 = parentHeight - openBotViewHeight;
                    float y2 = touchDownY;
                    float distance = Math.abs(y2 - y1) / getResources().getDisplayMetrics().density;
                    // Tapping while open closes the bot view; otherwise it opens.
                    if (distance < 5) {
                        startSnap(currentY, getSnapTarget(parentHeight));
                    } else {
                        startSnap(currentY, getSnapTarget(parentHeight - openBotViewHeight));
                    }
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (areViewsDetached) {
                    singleTapDetected = true;
                    // Both values are pixels, so the gap is turned into dp; a boundary that moved
                    // less than 10 dp since the press counts as a long click. singleTapDetected is
                    // set even without a listener, which stops dragging for the rest of the
                    // gesture.
                    float distance = Math.abs(currentY - touchDownY) / density;
                    if (distance < 10 && onLongClickListener != null) {
                        onLongClickListener.onLongClick(SplitSlider.this);
                    }
                }
            }
        });
    }

    /**
     * Same setup as the first constructor.
     */
    public SplitSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewsAboveBotView.add(this);

        float density = getResources().getDisplayMetrics().density;
        minTranslation = TOP_MIN_HEIGHT * density;  // pixels.
        snapAnimator = new KinematicsAnimator(10000 * density, 5000 * density,
            new KinematicsAnimator.AnimationListener() {
                @Override
                public void onAnimationStep(float value) {
                    translate(value);
                }

                @Override
                public void onAnimationDone() {
                    attachViews();
                }
            });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (areViewsDetached) {
                    singleTapDetected = true;

                    int parentHeight = ((View) getParent()).getHeight();
                    int openBotViewHeight = snapHeightProvider != null ? snapHeightProvider.getOpenChildrenHeight(SplitSlider.this) : 0;
                    float y1 = parentHeight - openBotViewHeight;
                    float y2 = touchDownY;
                    float distance = Math.abs(y2 - y1) / getResources().getDisplayMetrics().density;
                    // Tapping while open closes the bot view; otherwise it opens.
                    if (distance < 5) {
                        startSnap(currentY, getSnapTarget(parentHeight));
                    } else {
                        startSnap(currentY, getSnapTarget(parentHeight - openBotViewHeight));
                    }
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (areViewsDetached) {
                    singleTapDetected = true;
                    float distance = Math.abs(currentY - touchDownY) / density;
                    if (distance < 10 && onLongClickListener != null) {
                        onLongClickListener.onLongClick(SplitSlider.this);
                    }
                }
            }
        });
    }

    /**
     * Same setup as the first constructor.
     */
    public SplitSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewsAboveBotView.add(this);

        float density = getResources().getDisplayMetrics().density;
        minTranslation = TOP_MIN_HEIGHT * density;  // pixels.
        snapAnimator = new KinematicsAnimator(10000 * density, 5000 * density,
            new KinematicsAnimator.AnimationListener() {
                @Override
                public void onAnimationStep(float value) {
                    translate(value);
                }

                @Override
                public void onAnimationDone() {
                    attachViews();
                }
            });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (areViewsDetached) {
                    singleTapDetected = true;

                    int parentHeight = ((View) getParent()).getHeight();
                    int openBotViewHeight = snapHeightProvider != null ? snapHeightProvider.getOpenChildrenHeight(SplitSlider.this) : 0;
                    float y1 = parentHeight - openBotViewHeight;
                    float y2 = touchDownY;
                    float distance = Math.abs(y2 - y1) / getResources().getDisplayMetrics().density;
                    // Tapping while open closes the bot view; otherwise it opens.
                    if (distance < 5) {
                        startSnap(currentY, getSnapTarget(parentHeight));
                    } else {
                        startSnap(currentY, getSnapTarget(parentHeight - openBotViewHeight));
                    }
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (areViewsDetached) {
                    singleTapDetected = true;
                    float distance = Math.abs(currentY - touchDownY) / density;
                    if (distance < 10 && onLongClickListener != null) {
                        onLongClickListener.onLongClick(SplitSlider.this);
                    }
                }
            }
        });
    }

    /**
     * Only a RecyclerView top view has its content kept in place across detach and attach.
     */
    public void setTopView(View topView) {
        this.topView = topView;
        if (topView instanceof RecyclerView) {
            topRecyclerView = (RecyclerView) topView;
        }
    }

    /**
     * Only the first child of the bot view is checked for a RecyclerView.
     */
    public void setBotView(View botView) {
        this.botView = botView;
        if (botView instanceof ViewGroup && ((ViewGroup) botView).getChildCount() > 0) {
            if (((ViewGroup) botView).getChildAt(0) instanceof RecyclerView) {
                botRecyclerView = (RecyclerView) ((ViewGroup) botView).getChildAt(0);
            }
        }
    }

    public void addViewAboveBotView(View viewAboveBotView) {
        viewsAboveBotView.add(viewAboveBotView);
    }

    public void setSnapHeightProvider(SnapHeightProvider snapHeightProvider) {
        this.snapHeightProvider = snapHeightProvider;
    }

    public void setMaxBotViewHeight(float maxBotViewHeight) {
        this.maxBotViewHeight = maxBotViewHeight;
    }

    /**
     * Forces a snap (a position where the SplitSlider behaves correctly).
     *
     * @param fixRecyclerViews if true, the RecyclerViews keep their visible content in place when
     *                         the views get detached.
     */
    public void requestSnap(boolean fixRecyclerViews) {
        if (!areViewsDetached) {
            detachViews(fixRecyclerViews);
        }
        // Snaps from the current boundary to the height the provider returns for it; without a
        // provider the views re-attach where they are.
        startSnap(currentY, getSnapTarget(currentY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Candidate boundary: the slider's laid-out top plus its translation, plus the finger's
        // local y minus the grab offset, plus half the slider's height. It is computed before
        // ACTION_DOWN updates touchOffsetY, but the down branch does not use it.
        float currentTouchY = getTop() + getTranslationY() + event.getY() - touchOffsetY + getHeight() / 2;
        // The detector is fed before the branches below, so onSingleTapUp can set
        // singleTapDetected and start its own snap before the ACTION_UP branch would snap again.
        gestureDetector.onTouchEvent(event);

        // The current y value cannot be less than a certain margin (so views can be seen).
        currentTouchY = clamped(currentTouchY);

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchOffsetY = event.getY();
            // Stopping a running snap keeps the animator from moving views under the finger;
            // detachViews then returns early, because the views are still detached from that snap.
            snapAnimator.cancelAnimation();
            detachViews(true);
            // The boundary is stored, not the finger position. It is read after detachViews, which
            // takes it from the bot view on the first touch.
            touchDownY = currentY;
            singleTapDetected = false;
        } else if (areViewsDetached && !singleTapDetected) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                translate(currentTouchY);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture snaps too, so the views never stay detached.
                startSnap(currentTouchY, getSnapTarget(currentTouchY));
            }
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // The listener is stored here rather than passed to the superclass, so only the gesture
        // detector's long-press check calls it.
        this.onLongClickListener = l;
    }

    // ---------- Private helpers ----------

    private void detachViews(boolean fixRecyclerViews) {
        if (areViewsDetached) return;
        // Set first so a repeat call returns at the guard above.
        areViewsDetached = true;

        int[] topChildrenData = null;
        int[] botChildrenData = null;
        if (fixRecyclerViews) {
            // List positions are read before the rules change, so they can be compared with the
            // positions after the next layout pass.
            topChildrenData = getFirstChildData(topRecyclerView);
        }
        if (fixRecyclerViews) {
            botChildrenData = getFirstChildData(botRecyclerView);
        }

        // Change top view align rules to avoid permanence after detachments.
        ((RelativeLayout.LayoutParams) topView.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
        ((RelativeLayout.LayoutParams) topView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // 0 doubles as not yet known; after the first detach, the value from the last drag or
        // animation step is kept.
        if (currentY == 0) {
            currentY = botView.getTop();
        }
        detachedY = currentY;

        // Align bot view to the parent top.
        ((RelativeLayout.LayoutParams) botView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // Change other views align rules and translations to avoid applying the bot view displacement.
        for (View v : viewsAboveBotView) {
            ((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
            // Puts each view's bottom plus its bottom margin at the boundary, e.g. detachedY 1200,
            // margin 16 and height 100 give 1084.
            v.setTranslationY(detachedY - ((RelativeLayout.LayoutParams) v.getLayoutParams()).bottomMargin - v.getHeight());
        }

        // Apply the layout changes.
        botView.getParent().requestLayout();

        // The new rules take effect only in the next layout pass, so the translations that depend
        // on them are set from a one-shot global layout listener.
        fixTranslationsOnDetach(fixRecyclerViews, topChildrenData, botChildrenData);
    }

    private void fixTranslationsOnDetach(boolean fixRecyclerViews, int[] topChildrenData, int[] botChildrenData) {
        // Runs after the layout requested by detachViews; the bot view, now laid out at the parent
        // top, is moved back down to detachedY so nothing jumps on screen.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fix bot view y.
                botView.setTranslationY(detachedY);

                // Data saved before the layout change is compared with the new layout to get the
                // shift that keeps each list's old first item at its old screen position.
                if (fixRecyclerViews) {
                    // Translate top RV.
                    detachedTopRecyclerTranslationY = getDetachedTranslationY(topRecyclerView, topChildrenData);
                    if (topRecyclerView != null) topRecyclerView.setTranslationY(detachedTopRecyclerTranslationY);

                    // Translate bot RV.
                    detachedBotRecyclerTranslationY = getDetachedTranslationY(botRecyclerView, botChildrenData);
                    if (botRecyclerView != null) botRecyclerView.setTranslationY(detachedBotRecyclerTranslationY);
                }

                // Remove the listener to prevent calling this code again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Below API 16 only the older removal method exists.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Both arrays are [child count, first visible position, first child top]. If the list now
     * shows at least as many children and the position gap is no larger than its child count, the
     * heights of the children before the old first item plus the change in first-child top give a
     * negative shift; otherwise the result is 0. Example: before, position 5 at top -20; after,
     * position 3 at top 0 with 100 px children gives -200 - 20 = -220, putting position 5 back at
     * -20. A null view gives zeros and 0.
     */
    private int getDetachedTranslationY(RecyclerView recyclerView, int[] savedChildData) {
        int[] afterAttachData = getFirstChildData(recyclerView);
        int translation = 0;
        if (afterAttachData[0] >= savedChildData[0] &&
            savedChildData[1] - afterAttachData[1] <= afterAttachData[0]) {
            for (int i = 0; i < savedChildData[1] - afterAttachData[1]; i++) {
                translation -= recyclerView.getChildAt(i).getHeight();
            }
            translation -= afterAttachData[2] - savedChildData[2];
        }
        return translation;
    }

    private void attachViews() {
        // Set first so a repeat call returns at the guard above.
        if (!areViewsDetached) return;
        areViewsDetached = false;

        // Change top view align rules to avoid permanence after detachments.
        ((RelativeLayout.LayoutParams) topView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        ((RelativeLayout.LayoutParams) topView.getLayoutParams()).addRule(RelativeLayout.ABOVE, botView.getId());

        // Release bot view from the parent top and set its height to the visible part.
        ((RelativeLayout.LayoutParams) botView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        // Explicit height equal to what is visible below the boundary, e.g. a parent of 2000 px
        // and a translation of 1400 give 600 px.
        botView.getLayoutParams().height = (int) (((View) botView.getParent()).getHeight() - botView.getTranslationY());

        // Change other views align rules and translations to avoid applying the bot view displacement.
        for (View v : viewsAboveBotView) {
            ((RelativeLayout.LayoutParams) v.getLayoutParams()).addRule(RelativeLayout.ABOVE, botView.getId());
            v.setTranslationY(0);
        }

        // Apply the layout changes.
        botView.getParent().requestLayout();

        // As with detaching, the remaining fixes wait for the layout these rule changes trigger.
        fixTranslationsOnAttach();
    }

    private void fixTranslationsOnAttach() {
        // Each list's remaining negative translation becomes an equal downward scroll, e.g. -170
        // becomes scrollBy(0, 170), so the content stays put once the translation is cleared.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Turn the RVs translations into scroll.
                if (topRecyclerView != null) topRecyclerView.scrollBy(0, (int) -topRecyclerView.getTranslationY());
                if (botRecyclerView != null) botRecyclerView.scrollBy(0, (int) -botRecyclerView.getTranslationY());

                // Put views in (0,0).
                topView.setTranslationY(0);
                // The top list needs no separate reset: topRecyclerView is set only when it is
                // topView itself, whose translation is cleared on the line above.
                botView.setTranslationY(0);
                if (botRecyclerView != null) botRecyclerView.setTranslationY(0);

                // Remove the listener to prevent calling this code again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * Get the data of the first visible child in the RecyclerView.
     *
     * @return data in the format [numChildren, firstChildPosition, firstChildTop]
     */
    private int[] getFirstChildData(View view) {
        // When the view is not a list with a LinearLayoutManager, every slot is 0, so
        // getDetachedTranslationY gives 0.
        if (!(view instanceof RecyclerView)) return new int[]{0, 0, 0};
        RecyclerView recyclerView = (RecyclerView) view;

        int firstPositionVisible = 0;
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) return new int[]{0, 0, 0};

        firstPositionVisible = ((LinearLayoutManager) recyclerView.getLayoutManager())
            .findFirstVisibleItemPosition();
        // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when nothing is
        // visible, which is treated as position 0.
        if (firstPositionVisible < 0) firstPositionVisible = 0;

        // Vertical linear layout manager.
        int top = 0;
        if (recyclerView.getChildCount() > 0) {
            // Child 0 is the first laid-out child, which may sit partly above the list's top edge
            // and so have a negative top.
            top = recyclerView.getChildAt(0).getTop();
        }
        return new int[]{recyclerView.getChildCount(), firstPositionVisible, top};
    }

    private void startSnap(float start, float end) {
        // Without a provider there is no target to animate to, so the views re-attach at once
        // where the boundary already is.
        if (this.snapHeightProvider != null) {
            snapAnimator.animate(start, end);
        } else {
            attachViews();
        }
    }

    private float getSnapTarget(float y) {
        // Without a provider the boundary stays where it is (startSnap attaches the views there).
        if (snapHeightProvider == null) return clamped(y);
        // The provider works in bot-view heights: y becomes parentHeight - y, the largest allowed
        // height is parentHeight - minTranslation, and the returned height is turned back into a
        // clamped boundary.
        int parentHeight = ((View) getParent()).getHeight();
        return clamped(parentHeight - snapHeightProvider.getSnapHeightForBotView(
            this, (int) (parentHeight - y), (int) (parentHeight - minTranslation)));
    }

    private void translate(float value) {
        currentY = (int) value;  // Corresponds to the top of the bot view (without its translation).
        // Top RV.
        translateRecyclerView(topRecyclerView, detachedTopRecyclerTranslationY, 1);
        // Bot RV.
        translateRecyclerView(botRecyclerView, detachedBotRecyclerTranslationY, -1);

        // Translate views.
        botView.setTranslationY(value);
        for (View v : viewsAboveBotView) {
            v.setTranslationY(value - ((RelativeLayout.LayoutParams) v.getLayoutParams()).bottomMargin - v.getHeight());
        }
    }

    /**
     * Acts only while the list is still shifted up. The offset is the boundary's travel since
     * detaching, with factor 1 for the top list and -1 for the bot list, and the translation only
     * moves toward 0. Example for the top list: detached at -220, a boundary 50 px lower gives
     * -170; moving back up gives -220, which is below -170, so -170 stays.
     */
    private void translateRecyclerView(View recyclerView, int detachedTranslation, int factor) {
        if (recyclerView != null && recyclerView.getTranslationY() < 0) {
            int offset = factor * (currentY - detachedY);
            int newTranslation = detachedTranslation + offset;
            if (newTranslation >= 0) {
                recyclerView.setTranslationY(0);
            } else if (newTranslation > recyclerView.getTranslationY()) {
                recyclerView.setTranslationY(newTranslation);
            }
        }
    }

    /**
     * Bounds are applied in order: at least minTranslation, at most the parent height, then, when
     * maxBotViewHeight is set, at least parentHeight - maxBotViewHeight. Example: parent 2000,
     * minTranslation 300, max bot height 800: y 100 becomes 1200.
     */
    private float clamped(float y) {
        float result = Math.max(y, minTranslation);
        result = Math.min(result, ((View) getParent()).getHeight());
        if (maxBotViewHeight >= 0) {
            result = Math.max(result, ((View) getParent()).getHeight() - maxBotViewHeight);
        }
        return result;
    }

    // ---------- Inner interfaces ----------

    /**
     * Provides the heights in pixels the bot View snaps to.
     * For example, the height of the list of children when open.
     */
    public interface SnapHeightProvider {
        /**
         * Returns the bot-view height in pixels to snap to, given the current height and the
         * largest one allowed.
         */
        int getSnapHeightForBotView(SplitSlider splitSlider, int currentBotViewHeight, int maxBotViewHeight);

        /**
         * Open height of the bot view; a tap compares the starting boundary with it to choose
         * between closing and opening.
         */
        int getOpenChildrenHeight(SplitSlider splitSlider);
    }
}
