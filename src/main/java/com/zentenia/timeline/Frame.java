package com.zentenia.timeline;

import java.util.UUID;

/*
 * A single thumbnail frame of a movie item.
 */

public class Frame {
		
	public String UID = UUID.randomUUID().toString();		//unique id, also names the thumbnail file
	public long position;		//where this frame begins
	public long duration;		//the millisecond duration of this frame.
	public String path;			//path to the thumbnail image
	public int width;
	public MovieItem parentMovieItem;
	
	public Frame(){		
	}	
}
