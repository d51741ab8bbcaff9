package com.minelix.bitacora.util;

/**
 * Ease-in-out curve: 0 at or below 0, 1 at or above 1, and the smoothstep 3x² - 2x³ between,
 * which rises monotonically with zero slope at both ends.
 */
public class SmoothInterpolator {

    public static float interpolate(float x) {
        if (x <= 0) {
            return 0;
        } else if (x >= 1) {
            return 1;
        }
        return x * x * (3 - 2 * x);
    }

}
