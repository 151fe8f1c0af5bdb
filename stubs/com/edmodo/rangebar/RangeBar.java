/*
 * Stand-in for the edmodo RangeBar (the served 1.0.0 lacks setLeftDrawText/setRightDrawText):
 * two thumbs over indices 0..100 that a drag moves, each with a text drawn above it.
 */
package com.edmodo.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {
	/**
	 * Indices are fixed at 0 to 100 here, while the edmodo RangeBar takes its tick count from
	 * setTickCount or a layout attribute.
	 */
	public static final int MAX_INDEX = 100;

	private int leftIndex = 0;
	private int rightIndex = MAX_INDEX;
	private String leftText = "";
	private String rightText = "";
	private boolean draggingLeft;
	private OnRangeBarChangeListener listener;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		barPaint.setColor(Color.GRAY);
		barPaint.setStrokeWidth(4 * density);
		thumbPaint.setColor(Color.rgb(0x15, 0x65, 0xC0));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public interface OnRangeBarChangeListener {
		void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
	}

	public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * This stub has no range check and no listener call; the edmodo setThumbIndices throws
	 * IllegalArgumentException for an index out of range and otherwise notifies its listener.
	 */
	public void setThumbIndices(int left, int right) {
		leftIndex = left;
		rightIndex = right;
		invalidate();
	}

	public int getLeftIndex() {
		return leftIndex;
	}

	public int getRightIndex() {
		return rightIndex;
	}

	public String getLeftDrawText() {
		return leftText;
	}

	public String getRightDrawText() {
		return rightText;
	}

	public void setLeftDrawText(String text) {
		leftText = text;
		invalidate();
	}

	public void setRightDrawText(String text) {
		rightText = text;
		invalidate();
	}

	private float radius() {
		return getHeight() / 6f;
	}

	private float xOf(int index) {
		return radius() + (getWidth() - 2 * radius()) * index / MAX_INDEX;
	}

	private int indexOf(float x) {
		int index = Math.round((x - radius()) * MAX_INDEX / (getWidth() - 2 * radius()));
		return Math.max(0, Math.min(MAX_INDEX, index));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() * 2 / 3f;
		canvas.drawLine(xOf(0), y, xOf(MAX_INDEX), y, barPaint);
		canvas.drawCircle(xOf(leftIndex), y, radius(), thumbPaint);
		canvas.drawCircle(xOf(rightIndex), y, radius(), thumbPaint);
		float textY = y - radius() - textPaint.descent() - 2;
		canvas.drawText(leftText, xOf(leftIndex), textY, textPaint);
		canvas.drawText(rightText, xOf(rightIndex), textY, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = indexOf(event.getX());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			draggingLeft = Math.abs(index - leftIndex) <= Math.abs(index - rightIndex)
					&& index <= rightIndex;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE
				|| event.getAction() == MotionEvent.ACTION_UP) {
			int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
			int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
			if (left != leftIndex || right != rightIndex) {
				setThumbIndices(left, right);
				if (listener != null) listener.onIndexChangeListener(this, left, right);
			}
		}
		return true;
	}
}
