/*
 * Blends two ARGB colours channel by channel. Each setter stores a colour and unpacks it into a
 * four-int array, and getInterpolatedColor mixes those arrays, going from the current colour at
 * factor 0 to the target at factor 1. The static interp needs no state and weights the other way
 * round.
 */
package com.minelix.bitacora.util;

import android.graphics.Color;

public class ColorInterpolator {


    /**
     * Channel arrays are in A, R, G, B order at indexes 0 to 3. rgbInterp is a scratch buffer
     * reused on every call.
     */
    private int[] rgbCurrent = new int[4];
    private int[] rgbTarget = new int[4];
    private int[] rgbInterp = new int[4];

    private int currentColor;
    private int targetColor;


    public void setCurrentColor(int currentColor) {
        this.currentColor = currentColor;
        populateRGBArrayWithColor(rgbCurrent, currentColor);
    }

    public int getCurrentColor() {
        return currentColor;
    }

    public void setTargetColor(int targetColor) {
        this.targetColor = targetColor;
        populateRGBArrayWithColor(rgbTarget, targetColor);
    }

    public int getTargetColor() {
        return targetColor;
    }

    /**
     * Each channel is a + (b - a) * factor, truncated. Example: an alpha channel going from 0 to
     * 255 at factor 0.5 gives 127.5, which becomes 127.
     */
    public int getInterpolatedColor(float factor) {

        for (int c = 0; c < 4; c++) {
            rgbInterp[c] = interpolate(rgbCurrent[c], rgbTarget[c], factor);
        }

        return android.graphics.Color.argb(rgbInterp[0], rgbInterp[1], rgbInterp[2], rgbInterp[3]);


    }

    /**
     * Shift and mask split a packed colour, so 0x80FF0000 unpacks to 128, 255, 0, 0.
     */
    private void populateRGBArrayWithColor(int[] rgb, int color) {
        rgb[0] = (color >> 24) & 0xFF;
        rgb[1] = (color >> 16) & 0xFF;
        rgb[2] = (color >> 8) & 0xFF;
        rgb[3] = (color) & 0xFF;
    }

    /**
     * Here factor weights startColor, so factor 1 returns startColor and factor 0 returns
     * endColor.
     */
    public static int interp(int startColor, int endColor, float factor) {
        final float inverseFactor = 1f - factor;
        float a = (startColor >> 24 & 0xff) * factor + (endColor >> 24 & 0xff) * inverseFactor;
        float r = (startColor >> 16 & 0xff) * factor + (endColor >> 16 & 0xff) * inverseFactor;
        float g = (startColor >> 8 & 0xff) * factor + (endColor >> 8 & 0xff) * inverseFactor;
        float b = (startColor & 0xff) * factor + (endColor & 0xff) * inverseFactor;
        return android.graphics.Color.argb((int)a, (int)r, (int)g, (int)b);
    }

    private int interpolate(int a, int b, float factor) {
        return (int)(a + (b - a) * factor);
    }



}
