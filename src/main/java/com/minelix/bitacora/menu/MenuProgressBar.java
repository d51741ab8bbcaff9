package com.minelix.bitacora.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.minelix.bitacora.util.SmoothInterpolator;

/**
 * The three-dot menu icon. While animating, the dots swell one after the other, as the circles of
 * util.ProgressBar do while they pulse. The pulse fades in when animating starts and fades out
 * when it stops. The dots run along the longer side of the view.
 */
public class MenuProgressBar extends View {

    public static final int NUM_CIRCLES = 3;

    float pulseScale = .35f;
    long pulsePeriod = 440;
    long fadePeriod = 300;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int circleColors[] = new int[NUM_CIRCLES];
    boolean isAnimating;
    long lastFrameTime = -1;
    long pulseCounter;
    long fadeCounter;

    public MenuProgressBar(Context context) {
        super(context);
        init();
    }

    public MenuProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < NUM_CIRCLES; i++) circleColors[i] = Color.BLACK;
    }

    public void setIsAnimating(boolean isAnimating) {
        this.isAnimating = isAnimating;
        invalidate();
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void setCircleColor(int index, int color) {
        circleColors[index] = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long frameTime = System.currentTimeMillis();
        // 0 on the first frame and capped at 50 ms, so a stalled frame doesn't jump the pulse.
        long frameDelta = lastFrameTime == -1 ? 0 : Math.min(frameTime - lastFrameTime, 50);
        lastFrameTime = frameTime;

        fadeCounter += isAnimating ? frameDelta : -frameDelta;
        fadeCounter = Math.max(0, Math.min(fadePeriod, fadeCounter));
        // The pulse restarts from the first dot each time it has faded out completely.
        pulseCounter = fadeCounter > 0 ? pulseCounter + frameDelta : 0;
        float intensity = SmoothInterpolator.interpolate(fadeCounter * 1f / fadePeriod);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        boolean isVertical = height > width;
        float length = isVertical ? height : width;
        float thickness = isVertical ? width : height;
        // Each dot has a third of the length, and a swollen dot still fits in it.
        float radius = Math.min(length / NUM_CIRCLES, thickness) / 2 / (1 + pulseScale);

        for (int i = 0; i < NUM_CIRCLES; i++) {
            float along = length * (i + .5f) / NUM_CIRCLES;
            float across = thickness / 2;
            float x = getPaddingLeft() + (isVertical ? across : along);
            float y = getPaddingTop() + (isVertical ? along : across);
            paint.setColor(circleColors[i]);
            canvas.drawCircle(x, y, radius * (1 + pulseScale * intensity * pulse(i)), paint);
        }

        if (fadeCounter > 0 || isAnimating) {
            invalidate();
        } else {
            lastFrameTime = -1;
        }
    }

    /**
     * 0..1 for dot i: each dot swells and shrinks back during its own pulse period, in turn.
     */
    private float pulse(int i) {
        if (pulseCounter / pulsePeriod % NUM_CIRCLES != i) {
            return 0;
        }
        return .5f - .5f * (float) Math.cos(2 * Math.PI * (pulseCounter % pulsePeriod) / pulsePeriod);
    }
}
