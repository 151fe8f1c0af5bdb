/*
 * Models one timeline item (a clip, a still image or a sound) and derives its durations and
 * thumbnail frames from the trimming percentages and the frame scale. Callers set the type, path
 * and trimming and then call generateThumbnails, or setFrameScale, which calls it. Frames only get
 * a position, a duration and a temp file path named by their UID. For sounds, a background
 * PrepareSoundTask decodes the file once, stores soundFile and then fires
 * OnMovieStateChange.OnPrepareSound.
 */
package com.zentenia.timeline;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.edmodo.rangebar.R;
import com.ringdroid.soundfile.SoundFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/*
 * This is a single movie item. Could be a clip, still image or audio track.
 */

public class MovieItem {
	/**
	 * generateThumbnails compares type against these codes; any other value yields no frames and
	 * leaves the durations unchanged.
	 */
	public static int MOVIEITEM_TYPE_CLIP = 0;
	public static int MOVIEITEM_TYPE_IMAGE = 1;
	public static int MOVIEITEM_TYPE_SOUND = 2;	
	
	private int type = MOVIEITEM_TYPE_CLIP;
	private String path;
	private String trimPath = null;
	
	private List<Frame> thumbnails = new ArrayList<Frame>();
	private int clipDuration = DEFAULT_FRAME_DURATION;			//the millisecond duration of the clip.
	private int originalDuration = DEFAULT_FRAME_DURATION;		//the original millisecond duration of the clip in source video.
	private SoundFile soundFile;
	
	public MovieItem(){		
	}	
	
	public boolean selected = false;			//if we want to select this movie item. was pressed
	/**
	 * Trimming is in percent of the source: leftTrimming marks the start and rightTrimming the
	 * end, so 0 and 100 keep everything.
	 */
	public int leftTrimming = 0;
	public int rightTrimming = 100;
	public String UID = UUID.randomUUID().toString();			//unique id
	
	private PrepareSoundTask soundTask = null;
	
	private OnMovieStateChange onMovieStateChange;
	
	public int getClipDuration() {
		return clipDuration;
	}
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;		
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getTrimPath() {
		return trimPath;
	}
	public void setTrimPath(String value) {
		this.trimPath = value;
	}
	
	public List<Frame> getThumbnails() {
		return thumbnails;
	}
	public void setThumbnails(List<Frame> thumbnails) {
		this.thumbnails = thumbnails;
	}

	public static final int DEFAULT_FRAME_DURATION = 5000;	//ms
	private float frameScale = 1.0f;
	/**
	 * This initializer sees frameScale at 1.0, giving 5000 ms; setFrameScale recomputes it, so a
	 * scale of 0.5 gives 2500 ms frames.
	 */
	private int frameDuration = (int) (DEFAULT_FRAME_DURATION * frameScale);
	
	public float getFrameScale() {
		return frameScale;
	}	
	public void setFrameScale(Context context, float frameScale) {
		this.frameScale = frameScale;
		frameDuration = (int) (DEFAULT_FRAME_DURATION * frameScale);
		
		generateThumbnails(context);
	}
	
	public void setOnMovieStateChange(OnMovieStateChange onMovieStateChange) {
		this.onMovieStateChange = onMovieStateChange; 
	}
	
	public void generateThumbnails(Context context){
		MediaPlayer mp = null;	
		String TEMP_DIRECTORY_PATH = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/.temp/";
		thumbnails.clear();	
		// The kept fraction of the source; for example, left 20 and right 70 give 0.5.
		float trimming = (rightTrimming - leftTrimming) / 100.0f;
		
		if (type == MOVIEITEM_TYPE_IMAGE)
		{
			Frame frame = new Frame();
			frame.parentMovieItem = this;
			frame.position = 0;
			// An image gets one frame of frameDuration times the fraction, for example 5000 × 0.5
			// = 2500 ms, which also becomes clipDuration.
			frame.duration = (int) (frameDuration * trimming);
			String thumbPath = TEMP_DIRECTORY_PATH + "/" + frame.UID + ".jpg";
			frame.path = "file://" + thumbPath;	
			clipDuration = (int) frame.duration;
			
			thumbnails.add(frame);
		}
		else if (type == MOVIEITEM_TYPE_CLIP){
		
			try{
				Uri movieUri = Uri.parse("file://" + path);
				// If create returns null, the exception from getDuration is caught below and only
				// logged, which leaves the thumbnails empty.
				mp = MediaPlayer.create(context, movieUri);
				
				int duration = mp.getDuration();
				originalDuration = duration;
				clipDuration = (int) (duration * trimming);				
				
				mp.release();
			
				if (duration > 0){
					MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
					mMMR.setDataSource(path);
									
					int start = (int) (duration * (leftTrimming / 100.0));
					// A frame starts every frameDuration ms across the trimmed range. For example,
					// with a duration of 12000, trimming 0–100 and 5000 ms frames, frames start at
					// 0, 5000 and 10000 and last 5000, 5000 and 2000 ms, the last being the
					// remainder, so the total is 12000.
					for (int i = start; i < duration * (rightTrimming / 100.0); i += frameDuration) {
						Frame frame = new Frame();
						frame.parentMovieItem = this;
						frame.position = i * 1000L;	//microseconds, as MediaMetadataRetriever takes them
						
						if ((clipDuration + (start - i)) / frameDuration != 0) 
							frame.duration = frameDuration;						
						else
							frame.duration = (clipDuration - i + start) % frameDuration;
						
						String thumbPath = TEMP_DIRECTORY_PATH + "/" + frame.UID + ".jpg";
						frame.path = "file://" + thumbPath;								
						
						thumbnails.add(frame);
					}
					mMMR.release();
				}
			}catch(Exception e){				
				Log.d("Movie", "Generate Thumbnail Exception = " + e.toString());
			}
		}
		else if (type == MOVIEITEM_TYPE_SOUND){
			// Sounds ignore trimming: clipDuration is the full source duration.
			Uri movieUri = Uri.parse("file://" + path);
			mp = MediaPlayer.create(context, movieUri);
			if (mp == null) return;
			
			int duration = mp.getDuration();
			originalDuration = duration;
			clipDuration = duration;
			
			mp.release();
			
			prepareSound(context);
		}
		
	}
	
	public int getOriginalDuration() {
		return originalDuration;
	}
	public void setOriginalDuration(int originalDuration) {
		this.originalDuration = originalDuration;
	}

	private void prepareSound(Context context){
		Log.d("Movie", "prepareSound()");
		// soundTask is never reset, so the sound is decoded at most once per item, however often
		// generateThumbnails runs.
		if (type == MOVIEITEM_TYPE_SOUND && soundTask == null){
			soundTask = new PrepareSoundTask(getPath());	
			soundTask.execute();
		}
	}
	
	public SoundFile getSoundFile() {
		return soundFile;
	};
	
	class PrepareSoundTask extends AsyncTask<Object, Void, Void> {
		private String soundPath;
		private SoundFile createdSoundFile;
		
		public PrepareSoundTask(String soundPath){
			this.soundPath = soundPath;					 
			Log.d("Movie", "set soundPath to " + soundPath);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}
		
		@Override
		protected Void doInBackground(Object... param) {
			if (getSoundFile() == null){
				try {
					Log.d("Movie", "start create sound in background soundPath = " + soundPath);
					
					// On any caught exception createdSoundFile can stay null; onPostExecute still
					// assigns it and notifies the listener.
					createdSoundFile = SoundFile.create(soundPath, null);							
					createdSoundFile.getGainHeights();
										
				} catch (FileNotFoundException e) {
					Log.d("Movie", "1");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("Movie", "2");
					e.printStackTrace();
				} catch (SoundFile.InvalidInputException e) {
					Log.d("Movie", "3");
					e.printStackTrace();
				}	
			}
			
			return null;
		}
		
		/**
		 * AsyncTask runs this on the main thread, so soundFile is set and the callback fires
		 * there.
		 */
		protected void onPostExecute(Void result) {
			Log.d("Movie", "onPostExecute setSoundFile()");
			soundFile = createdSoundFile;
			
			if (onMovieStateChange != null)
				onMovieStateChange.OnPrepareSound();			
		}
	}
}
