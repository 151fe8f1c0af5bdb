/*
 * Stand-in for Ringdroid's WaveformView: a plain View (Player only holds one as a field).
 */
package com.ringdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WaveformView extends View {
	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
