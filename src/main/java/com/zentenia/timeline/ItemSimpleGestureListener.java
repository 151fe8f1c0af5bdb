/*
 * Gesture callbacks for item views; a single tap reports which area was hit: LEFT_AREA,
 * CENTER_AREA or RIGHT_AREA.
 */
package com.zentenia.timeline;

import android.view.MotionEvent;
import android.view.View;

interface ItemSimpleGestureListener {
	public static final int LEFT_AREA = 0;
	public static final int CENTER_AREA = 1;
	public static final int RIGHT_AREA = 2;
	
    boolean onSingleTapConfirmed(View view, int area, MotionEvent motionEvent);
    void onLongPress(View view, MotionEvent motionEvent);
}
