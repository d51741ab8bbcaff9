/*
 * Shows a Doodle and turns touches into its strokes. Drawing maps the doodle point named by center
 * to the view's middle, scaled by scale; getDoodlePointFromTouch inverts that mapping so touches
 * land in doodle coordinates. Each stroke's recorded scale sets its width, kept between fixed
 * on-screen limits. Nothing is drawn until doodle, center and a nonzero scale are all set.
 */
package com.minelix.bitacora.util.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DoodleView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Doodle doodle;
    private PointF center;
    private float scale;
    private int currentFingerColor;


    public DoodleView(Context context) {
        super(context);
        this.paint.setStyle(Paint.Style.STROKE);
        this.currentFingerColor = 0xFF000000;
    }

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setStyle(Paint.Style.STROKE);
        this.currentFingerColor = 0xFF000000;
    }

    public DoodleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.paint.setStyle(Paint.Style.STROKE);
        this.currentFingerColor = 0xFF000000;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s;
        // Also keeps getStrokeWidthForScale from dividing by a zero scale.
        if(this.doodle == null || center == null || this.scale == 0) {
            return;
        }
        // Remember, we're drawing from top to bottom
        // So, translate:
        canvas.translate(this.getWidth()/2, this.getHeight()/2);
        s = this.scale;
        canvas.scale(s, s);
        canvas.translate(-this.center.x, -this.center.y);
        // Now we're at the origin according to the doodle's dimensions


        for(Doodle.Path d: this.doodle.getDoodlePaths()) {
            s = this.getStrokeWidthForScale(d.scale);
            this.paint.setStrokeWidth(s);
            this.paint.setColor(d.color);

            // If the width and heigth of the stroke are smaller than the stroke's width,
            // draw as a dot.
            if(d.shouldDrawAsPoint(s)) {
                this.paint.setStyle(Paint.Style.FILL);
                PointF p = d.points.get(0);
                canvas.drawCircle(p.x, p.y, s/2, this.paint);
            }else{
                this.paint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(d.path, this.paint);
            }
        }

    }


    /*
     * Returns the stroke width to use when drawing a path with a scaling factor.
     * Normally (user scale of 1), the width is 4 density units
     */
    private float getStrokeWidthForScale(float s){
        float density = this.getResources().getDisplayMetrics().density;
        // The width is 4/s in doodle units and 4/s*scale pixels on screen; if that falls outside
        // 1.5 to 10 density units it is clamped and divided back by the canvas scale. Example:
        // density 2, s 1, scale 8 gives 32 px, clamped to 20 px, so 2.5 doodle units.
        float w = 4f/s*this.scale;
        float max = 10*density;
        float min = 1.5f*density;
        if (w > max)
            w = max/this.scale;
        else if (w < min)
            w = min/this.scale;
        else
            w = 4f/s;

        return w;
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(this.isEnabled()) {
            if (event == null) {
                this.doodle.cancelCurrentDrawPath();
            } else {
                // Stops the parent from intercepting the gesture so the stroke is not taken over
                // by scrolling. The scale stored is view scale over density, so a new stroke is 4
                // density units wide on screen.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    this.doodle.prepareNewPath(this.currentFingerColor, this.scale / this.getResources().getDisplayMetrics().density);
                    this.doodle.addPoint(this.getDoodlePointFromTouch(event.getX(), event.getY()));
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE)
                    this.doodle.addPoint(this.getDoodlePointFromTouch(event.getX(), event.getY()));
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    this.doodle.closePath();
                } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture drops its stroke and gives the parent its touches back.
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    this.doodle.cancelCurrentDrawPath();
                }
            }
            // While enabled every event is consumed and the view redrawn to show the changed
            // strokes.
            this.invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Inverse of the onDraw transform. Example: 400x400 view, scale 2, center (50,50): a touch at
     * (220,200) gives doodle point (60,50).
     */
    public PointF getDoodlePointFromTouch(float x, float y) {
        float dx = x - this.getWidth()/2f;
        float dy = y - this.getHeight()/2;

        dx /= this.scale;
        dy /= this.scale;

        dx += this.center.x;
        dy += this.center.y;

        return new PointF(dx, dy);
    }


    public Doodle getDoodle() {
        return doodle;
    }

    public void setDoodle(Doodle doodle) {
        this.doodle = doodle;
        this.invalidate();
    }


    public float getScale() {
        return scale;
    }

    /**
     * Later strokes record their scale from this value, so changing it changes the width of
     * strokes drawn afterwards.
     */
    public void setScale(float scale) {
        this.scale = scale;
        this.invalidate();
    }




    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
        this.invalidate();
    }

    public int getCurrentFingerColor(){
        return this.currentFingerColor;
    }

    /**
     * Used by the next stroke begun on ACTION_DOWN; the stroke already open keeps its color.
     */
    public void setCurrentFingerColor(int color){
        this.currentFingerColor = color;
    }
}
