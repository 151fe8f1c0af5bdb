/*
 * Scroll callbacks for begin, progress and end, each given the view, both offsets and whether the
 * user scrolled.
 */
package com.zentenia.timeline;

import android.view.View;

public interface ScrollViewListener {
	void onScrollBegin(View view, int horizontalOffset, int verticalOffset, boolean scrolledByUser);
	void onScrollEnd(View view, int horizontalOffset, int verticalOffset, boolean scrolledByUser);
	void onScrollProgress(View view, int horizontalOffset, int verticalOffset, boolean scrolledByUser);
}
