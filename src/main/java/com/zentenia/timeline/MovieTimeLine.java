/*
 * A horizontal list view holding the timeline's MovieItems. Outside the layout editor's edit mode,
 * each constructor creates one clip item from a fixed path, generates its thumbnails, adds it to
 * items and calls updateTimeLine.
 */
package com.zentenia.timeline;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;

public class MovieTimeLine extends HListView {	
	private List<MovieItem> items = new ArrayList<MovieItem>();

	public MovieTimeLine(Context context) {
		super(context);
		Init(context);
	}

	public MovieTimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context);
	}

	public MovieTimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Init(context);
	}

	public void Init(Context context) {
		if (!isInEditMode())
		{			
			MovieItem item = new MovieItem();
			item.setType(MovieItem.MOVIEITEM_TYPE_CLIP);
			item.setPath("/storage/emulated/0/clickfree.mp4");
			item.generateThumbnails(context);
			items.add(item);
			
			updateTimeLine(context);
		}
	}
	
	public void updateTimeLine(Context context){
		
	}
}
