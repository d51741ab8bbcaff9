/*
 * Moves a value from a start position toward a target. It accelerates from rest, is capped at a
 * maximum speed and slows so it stops on the target. Steps run about 60 times a second on the
 * shared Bitacora handler. Each step reports the new position, and landing on the target also
 * reports done.
 */
package com.minelix.bitacora.util;

import com.minelix.bitacora.Bitacora;

public class KinematicsAnimator {
	
	/******************************** GLOBAL VARIABLES ********************************/

	private float startPosition, xTarget, maxVel, velocity, accel, position;
	private boolean isAnimating;
	private long lastTime;
	private AnimationListener animationListener;
	
	/******************************** CALLBACK INTERFACE ********************************/
	
	public interface AnimationListener {
		void onAnimationStep(float newPosition);
		void onAnimationDone();
	}
	
	/******************************** CONSTRUCTORS ********************************/
	
	public KinematicsAnimator(float maxVel, float accel, AnimationListener animationListener) {
		this.maxVel = maxVel;
		this.accel = accel;
		this.animationListener = animationListener;
	}
	
	/******************************** METHODS ********************************/
	
	public void animate(float startPosition, float xTarget) {
		isAnimating = true;
		this.startPosition = startPosition;
		this.xTarget = xTarget;
		lastTime = System.currentTimeMillis();
		position = startPosition;
		velocity = 0;
		// Removing pending steps first keeps a restarted animation from running two step loops at
		// once.
		Bitacora.handler.removeCallbacks(animationRunnable);
		Bitacora.handler.postDelayed(animationRunnable, 1000 / 60);
	}
	
	public void cancelAnimation() {
		isAnimating = false;
		Bitacora.handler.removeCallbacks(animationRunnable);
	}
	
	private Runnable animationRunnable = new Runnable() {
		@Override
		public void run() {
			long currTime = System.currentTimeMillis();
			float dt = (float) (currTime - lastTime) / 1000;
			lastTime = currTime;
			velocity += accel * dt;
			// Caps speed so braking at accel still stops at the target; with accel 100 and 2 units
			// left, speed is at most 20.
			velocity = Math.min((float) Math.sqrt(2 * accel * Math.abs(xTarget - position)), velocity);
			velocity = Math.min(maxVel, velocity);
			// If start equals target, dir is −1 and the first step snaps to the target and
			// finishes.
			int dir = (startPosition < xTarget) ? 1 : -1;
			position += dir * velocity * dt;
			// Snapping to xTarget ends the reposting and makes the equality test below true, which
			// fires onAnimationDone.
			if(dir > 0 && position >= xTarget) {
				position = xTarget;
			} else if(dir < 0 && position <= xTarget) {
				position = xTarget;
			} else {
				Bitacora.handler.postDelayed(this, 1000 / 60);
			}
			if(isAnimating) {
				animationListener.onAnimationStep(position);
				if(position == xTarget) {
					animationListener.onAnimationDone();
				}
			}
		}
	};
	
}
