/*
 * Tracks whether the soft keyboard is showing and how tall it is. It listens to layout passes of
 * the activity's content root and compares the window's visible frame with the decor view height.
 * A change in visibility, or in height while visible, is pushed to registered observers.
 */
package com.minelix.bitacora.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KeyboardStatus {

	/******************************** GLOBAL VARIABLES ********************************/
	
	private int keyboardHeight;
	private boolean isKeyboardVisible;
	/**
	 * Observers are held weakly, so one that has been collected is dropped the next time updates
	 * are reported.
	 */
	private final ArrayList<WeakReference<Observer>> observers = new ArrayList<WeakReference<Observer>>();
	
	/******************************** CALLBACK INTERFACES ********************************/
	
	public interface Observer {
		void keyboardStatusDidChange(KeyboardStatus keyboardStatus);
	}
	
	/******************************** CONSTRUCTOR ********************************/
	
	public KeyboardStatus(final Activity activity) {
		// reference unique layout of this activity
		final View rootView = ((ViewGroup) (activity.findViewById(android.R.id.content))).getChildAt(0);
		// get density
		final float density = activity.getResources().getDisplayMetrics().density;
		// Starting estimate of 262 dp, returned until a visible keyboard is measured.
		keyboardHeight = (int) (density * 262);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int screenHeight = activity.getWindow().getDecorView().getHeight();
				int heightDifference = screenHeight - r.bottom;
				// A gap of more than 100 dp counts as a keyboard; with density 2, a 600 px gap
				// beats 200 and the stored height becomes 600.
				boolean isKeyboardNowVisible = heightDifference > density * 100;
				boolean notify = false;
				if(heightDifference != keyboardHeight && isKeyboardNowVisible) {
					keyboardHeight = heightDifference;
					notify = true;
				}
				if(isKeyboardNowVisible != isKeyboardVisible) {
					notify = true;
					isKeyboardVisible = isKeyboardNowVisible;
				}
				if(notify) {
					reportUpdate();
				}
			}
		});
	}
	
	/******************************** METHODS ********************************/
	
	private void reportUpdate() {
		synchronized(observers) {
			int observersSize = observers.size();
			// Walks backwards so that removing a cleared reference at i does not shift the entries
			// still to be visited.
			for(int i = observersSize - 1; i >= 0; i--) {
				Observer observer = observers.get(i).get();
				if(observer == null) {
					observers.remove(i);
				} else {
					observer.keyboardStatusDidChange(this);
				}
			}
		}
	}
	
	public boolean isKeyboardVisible() {
		return isKeyboardVisible;
	}
	
	public int getKeyboardHeight() {
		return keyboardHeight;
	}
	
	public void register(Observer observer) {
		synchronized(observers) {
			observers.add(new WeakReference<Observer>(observer));
		}
	}
	
}
