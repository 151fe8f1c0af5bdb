/*
 * Stand-in for the sephiroth horizontal list's base (not served here): lays its adapter's views
 * out left to right at their LayoutParams widths, scrolled by a pixel offset that
 * smoothScrollBy and dragging move, with each move reported to the OnScrollListener.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	private OnScrollListener onScrollListener;
	private int offset = 0;
	private int contentWidth = 0;
	private int firstPosition = 0;
	private float lastX;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;

		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		offset = 0;
		requestLayout();
	}

	/**
	 * Always null here; the sephiroth list returns the selected row's view when there is one.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Empty here, so nothing is selected or scrolled to; the sephiroth list moves its selection to
	 * the position.
	 */
	@Override
	public void setSelection(int position) {
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fillViews();
	}

	private void fillViews() {
		removeAllViewsInLayout();
		contentWidth = 0;
		firstPosition = 0;
		if (adapter == null) return;
		int height = getHeight();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Views are built anew with no convertView on every layout, whereas the sephiroth list
			// reuses scrapped rows.
			View child = adapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			child.measure(spec(lp.width, getWidth()), spec(lp.height, height));
			int width = child.getMeasuredWidth();
			int x = contentWidth - offset;
			contentWidth += width;
			if (x + width <= 0 && getChildCount() == 0) {
				firstPosition = i + 1;
			} else if (x < getWidth()) {
				addViewInLayout(child, -1, lp, true);
				child.layout(x, 0, x + width, child.getMeasuredHeight());
			}
		}
	}

	private static int spec(int size, int parentSize) {
		if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		if (size == LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	/** Moves the strip by distance pixels at once, within its content. */
	public void smoothScrollBy(int distance, int duration) {
		// duration is ignored here; the sephiroth list animates the scroll over it.
		int newOffset = Math.max(0, Math.min(offset + distance, contentWidth - getWidth()));
		if (newOffset == offset) return;
		offset = newOffset;
		fillViews();
		invalidate();
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, firstPosition, getChildCount(), adapter.getCount());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			break;
		case MotionEvent.ACTION_MOVE:
			smoothScrollBy((int) (lastX - event.getX()), 0);
			lastX = event.getX();
			break;
		default:
			reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
		return true;
	}

	private void reportScrollState(int state) {
		if (onScrollListener != null) onScrollListener.onScrollStateChanged(this, state);
	}
}
