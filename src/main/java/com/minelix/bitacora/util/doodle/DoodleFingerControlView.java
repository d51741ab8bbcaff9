/*
 * Draws a color swatch as a filled circle that, on being selected, grows by 30% while a white
 * inner dot appears, and reverses when deselected. The animation lasts 200 ms and is driven by
 * redrawing until that time has passed since the last selection change.
 */
package com.minelix.bitacora.util.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DoodleFingerControlView extends View {

    private static final long ANIMATION_DURATION = 200;
    private Paint paint;
    private int color = 0xff000000;
    private long animationStartTime;

    public DoodleFingerControlView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float q, c, d;
        long dt;
        int x, y;

        dt = System.currentTimeMillis() - this.animationStartTime;
        if (dt > ANIMATION_DURATION)
            dt = ANIMATION_DURATION;
        // q runs 0 to 1 over the animation, or 1 to 0 when deselected. Example: 100x80 view gives
        // c = 20, so fully selected the circle has radius 26 and the white dot 13.
        q = dt*1f/ANIMATION_DURATION;
        if (!this.isSelected())
            q = 1f - q;
        // Selected animation: expand larger as other thing shrinks.

        x = this.getWidth() / 2;
        y = this.getHeight() / 2;
        c = Math.min(this.getWidth(), this.getHeight())/4;
        d = c*(1f+q*.30f);
        this.paint.setColor(this.color);
        canvas.drawCircle(x, y, d, this.paint);
        if (q > 0) {
            this.paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, d / 2 * q, this.paint);
        }

        // Asks for another frame only while the animation is still running.
        if(dt < ANIMATION_DURATION)
            this.invalidate();
    }


    public void setColor(int color){
        this.color = color;
        this.invalidate();
    }

    public int getColor(){
        return this.color;
    }

    @Override
    public void setSelected(boolean selected) {
        boolean old = this.isSelected();
        super.setSelected(selected);
        // Start the animation;
        if( old != this.isSelected()) {
            this.animationStartTime = System.currentTimeMillis();
            this.invalidate();
        }
    }
}
