package com.zentenia.timeline;

/*
 * This is a single movie audio track item. 
 */

public class MovieAudioTrack {
		
	public long getDuration(){
		//duration of this audio
		return 0L;
	}
	
	public long getTimelineDuration(){
		//duration of this audio in the movie timeline
		return 0;
	}
	
	public long getBoundaryBeginTime(){
		//clipped begin time of this audio
		return 0L;
	}
	
	public boolean isAppLooping(){
		//whether the audio loops at end
		return false;
	}
}
