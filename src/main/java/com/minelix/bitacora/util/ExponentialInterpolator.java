/*
 * Maps a progress value onto an exponential curve that runs from 0 at x=0 to 1 at x=1, clamping
 * input outside that range.
 */
package com.minelix.bitacora.util;

public class ExponentialInterpolator {
	
	/******************************** GLOBAL VARIABLES ********************************/
	
	float scale, exponentShift, offset, sign;
	
	/******************************** CONSTRUCTORS ********************************/
	
	public ExponentialInterpolator(float xPlus1ToMax, boolean easeIn) {
		scale = xPlus1ToMax;
		if(easeIn) {
			scale = -scale;
			// With scale negated, the step below works out to (1 − e^(−s·x)) / (1 − e^(−s)).
			exponentShift = (float) Math.log(1 / (1 - Math.exp(scale)));
			offset = (float) Math.exp(exponentShift); // bias
			sign = -1;
		} else {
			// With the offset, the step below works out to (e^(s·x) − 1) / (e^s − 1).
			exponentShift = (float) -Math.log(Math.exp(scale) - 1);
			offset = (float) -Math.exp(exponentShift); // bias
			sign = 1;
		}
	}
	
	/******************************** INTERPOLATION ********************************/
	
	public float interp(float x) {
		if(x >= 1) {
			return 1;
		} else if(x <= 0) {
			return 0;
		}
		return (float) (sign * Math.exp(scale * x + exponentShift) + offset);
	}

}
