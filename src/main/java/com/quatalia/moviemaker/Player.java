/*
 * Previews a Clip in a FrameLayout: clip items play in a VideoView, image items show in an
 * ImageView timed by a nanoTime clock, and a second MediaPlayer plays the clip's background sound.
 * A Handler runnable polls every 50 ms and calls setPlayerNextClip when the current item reaches
 * its duration times scale. Movie positions are the sum of earlier item durations plus the offset
 * in the item at playingItemIndex, and seekToPlayer maps a movie time back to an index. setClip
 * must be called before playback or seeking.
 */
package com.quatalia.moviemaker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ringdroid.WaveformView;
import com.zentenia.timeline.MovieItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class Player extends FrameLayout{
	private MediaPlayer mediaPlayer;

	private VideoView videoView;
	private ImageView imageView;
	private View view;
	private Clip clip;
	public  WaveformView audioTrack;
	private  Context context;
	/**
	 * -1 means no item is selected yet; getNextClip increments first, so the first advance selects
	 * item 0.
	 */
	private int playingItemIndex = -1;
	private MediaPlayer soundPlayer;
	private String soundPath;
	public final static int STATE_PAUSE = 0;
	public final static int STATE_PLAY = 1;
	private int state = STATE_PAUSE;
	
	private OnPlayMovie onPlayMovie;
	
	


	private boolean timerOn = false;
	private Handler timerHandler = new Handler();
	private int position;
	private int duration;
	private long startTime;
	private float scale = 1;
	/**
	 * Movie time of the last seek; resuming play puts the sound back here.
	 */
	private int lastPosition=0;
	
	public Player(Context context) 
	{
		super(context);
		this.context = context;
		loadViews();

	}
	
    public void setOnPlayMovie(OnPlayMovie onPlayMovie) {
		this.onPlayMovie = onPlayMovie;
	}
    
    
    
    public float getScale() {
		return scale;
	}



	public void setScale(float scale) {
		this.scale = scale;
	}



	public Player(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.context = context;
		loadViews();

	}
	public Player(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
     
		this.context = context;
		loadViews();
	}
	
	
	
   public void setClip(Clip clip) {
	   this.clip = clip;   
   }
   
	public void loadViews() {	   
		if (!this.isInEditMode()){ // only do this if we're NOT in edit mode
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.player, this);			
			imageView = (ImageView)view.findViewById(R.id.imageView);
			videoView = (VideoView)view.findViewById(R.id.videoView);
			soundPlayer = new MediaPlayer();

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
					public void onPrepared(MediaPlayer mp) {	
						// The VideoView's MediaPlayer is only available once prepared, so
						// setVolume does nothing before then; self() reaches the Player from
						// inside the listener.
						self().mediaPlayer = mp;
						setVolume();
				}
			});

			videoView.bringToFront();
			videoView.requestFocus();
			videoView.showContextMenu();
			
		}
	
	
	}
	
	/**
	 * With background sound the video's own audio is muted and the sound player is audible,
	 * otherwise the reverse; clip must be set.
	 */
	private void setVolume() {

		if(mediaPlayer != null) {
			if(clip.getSound() != null) {
				mediaPlayer.setVolume(0f, 0f);
				soundPlayer.setVolume(1f, 1f);
			} else {
				mediaPlayer.setVolume(1f, 1f);
				soundPlayer.setVolume(0f, 0f);
			}			
		}
	}


	public boolean isPlayerPlaying() {
		return (state == STATE_PLAY);
	}

	public void stopPlayer() {
		if(isPlayerPlaying()) {
			state = STATE_PAUSE;
			videoView.pause();
			soundPlayer.pause();
		}
	}

	/**
	 * Resuming restarts the sound at lastPosition and either the video or, for an image, the
	 * timer, whose fresh startTime keeps paused time out of the count; with no current item only
	 * the state changes.
	 */
	public boolean  playPausePlayer() {
		boolean isPlaying = false;
		if(isPlayerPlaying()) {
			state = STATE_PAUSE;
			videoView.pause();
			soundPlayer.pause();
		} else {
			state = STATE_PLAY;
			MovieItem item = getCurrentClip();
			if(item != null) {
				setSound(this.clip.getSound());
				soundPlayer.seekTo(lastPosition);
				soundPlayer.start();
				
				if(item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
					Log.d("Movie", "videoView.start");
					videoView.start();
					setVolume();
					
				} else {
					startTimer();
				}
			} 
			isPlaying = true;
		}

		return isPlaying;
	}

	public MovieItem getCurrentClip() {
		MovieItem item = null;
		if((playingItemIndex < clip.size()) && (playingItemIndex > -1)) {
			item = this.clip.items.get(playingItemIndex);
		} 
		return item;
	}

	/**
	 * Running past the last item clamps the index back to it and returns null: with 3 items, index
	 * 2 becomes 3, is reset to 2, and setPlayerNextClip treats null as the end.
	 */
	public MovieItem getNextClip() {
		MovieItem item = null;
		playingItemIndex++;
		if(playingItemIndex >= clip.size()) {
			playingItemIndex = clip.size() -1;
		} else if(playingItemIndex > -1) {
			item = this.clip.items.get(playingItemIndex);
		}

		return item;
	}

	/**
	 * Rebuilds the sound player only when the path changes, looping so short music repeats; a null
	 * item resets it and clears soundPath. On IOException soundPath is unchanged, so the path is
	 * retried next call.
	 */
	public void setSound(MovieItem soundItem) {
		if(soundItem != null && soundItem.getPath() != null) {
			String path = soundItem.getPath();
			if(!path.equals(soundPath)) {
				try {
					File soundFile = new File(path);

					FileInputStream fis = new FileInputStream(soundFile);

					FileDescriptor fd = fis.getFD();

					this.soundPlayer.reset();
					this.soundPlayer.setDataSource(fd);
					this.soundPlayer.setLooping(true);
					this.soundPlayer.prepare();
					fis.close();
					this.soundPath = path;
				} catch (java.io.IOException e) {

					e.printStackTrace();
				}


			}

		} else {
			this.soundPlayer.reset();
			this.soundPath = null;
		}			
	}

	public MovieItem setPlayerNextClip() {

		setSound(this.clip.getSound());
		// Every item change restarts the sound from its beginning.
		soundPlayer.seekTo(0);
		MovieItem item = getNextClip();
		
		if(item != null) {
			if(item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
				videoView.setVideoPath(item.getPath());
				// Starts at the left trim: leftTrimming is a percentage of the original duration
				// in ms, so 20000 ms and 25 give 5000 ms.
				videoView.seekTo((int)(item.getOriginalDuration() * (item.leftTrimming/100.f)));
				if(!videoView.isPlaying() && state == STATE_PLAY) videoView.start();
				videoView.setVisibility(VISIBLE);
				imageView.setVisibility(INVISIBLE);
			} else {
				imageView.setImageURI(Uri.fromFile(new File(item.getPath())));
				startTimer(0, item.getClipDuration());
				videoView.pause();
				videoView.setVisibility(INVISIBLE);
				imageView.setVisibility(VISIBLE);
			} 
		} else {
			Log.d("Movie", "PAUSE");
			state = STATE_PAUSE;
			videoView.pause();
			soundPlayer.pause();
			if (onPlayMovie != null) onPlayMovie.onFinish();			
		}

		return item;
	}

	static public interface OnPlayMovie {
		public void onFinish();
	}

	/**
	 * Arms the image timer only while playing; resetting startTime makes elapsed time count from
	 * now.
	 */
	public void startTimer() {
		if(state == STATE_PLAY) {
			startTime = System.nanoTime();
			timerOn = true;
		}
	}

	public void startTimer(int position, int duration) {
		this.position = position;
		this.duration = duration;

		startTimer();
	}

	public int getLeftVideoTrimming() {
		MovieItem item = getCurrentClip();
		if(item == null) return 0;
		return (int)(item.getOriginalDuration() * (item.leftTrimming/100.f));
	}

	/**
	 * Position inside the trimmed item: a video at 7000 ms with a 5000 ms left trim gives 2000.
	 */
	public int getVideoPosition() {
		MovieItem item = getCurrentClip();
		return (videoView.getCurrentPosition() - (int)(item.getOriginalDuration() * (item.leftTrimming/100.f)));
		
	}


	/**
	 * Movie time is the durations of all earlier items plus the offset in the current one: with
	 * items of 4000 and 6000 ms, index 1 and 2000 ms into it, the result is 6000.
	 */
	public int getPlayerPosition() {
		int tlen = 0;

		MovieItem item = getCurrentClip();
		if(item != null) {
			if(item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
				tlen = tlen + getVideoPosition();
			}  else {
				tlen = tlen + getCurrentPosition();
			}
		}

		for(int i = 0; i < clip.size();i++) {		
			if(i < playingItemIndex) {
				tlen = tlen + clip.items.get(i).getClipDuration();
			}
			if(i > playingItemIndex) {
				break;
			}
		}

		return tlen;
	}
	
	public void setSoundLastPosition() {
		soundPlayer.seekTo(lastPosition);
	}

	/**
	 * Finds the first item whose running end exceeds msec: with items of 4000 and 6000 ms and msec
	 * 5000, item 1 ends at 10000 and the offset 6000 - 5000 = 1000 is added to its left trim. A
	 * time past the end changes nothing.
	 */
	public void seekToPlayer(int msec) {
		int dTime = 0;
		if(clip.size() == 0) {
			videoView.setVideoURI(null);
			imageView.setImageURI(null);
		}

		for(int i = 0; i < clip.size();i++) {
			dTime = dTime + clip.items.get(i).getClipDuration();
			if(dTime > msec) {

				MovieItem item = clip.items.get(i);

				int clipTimeTail = (dTime - msec);

				int clipPosition = item.getClipDuration() - clipTimeTail;

				if(item != null) {
					if(item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
						if(item != this.getCurrentClip()) {
							videoView.setVideoPath(item.getPath());
							if(!videoView.isPlaying() && state == STATE_PLAY) {
								videoView.start();
							}
							videoView.setVisibility(VISIBLE);
							imageView.setVisibility(INVISIBLE);
						}

						int seekto = (int)(item.getOriginalDuration() * (item.leftTrimming/100.f)) + clipPosition;
						videoView.seekTo(seekto);
						
					} else {
						imageView.setImageURI(Uri.fromFile(new File(item.getPath())));	
						// The timer starts at clipPosition and runs to the item's full length.
						startTimer(clipPosition, item.getClipDuration());
						videoView.setVisibility(INVISIBLE);
						imageView.setVisibility(VISIBLE);
					}
					// The music follows the movie time in both branches.
					soundPlayer.seekTo(msec);
					lastPosition = msec;
				}
				playingItemIndex = i;
				break;
			}
			
		}

	}

	/**
	 * The polling loop runs only between onResume and onPause, so the host must forward both
	 * lifecycle calls.
	 */
	public void onResume() {		
		timerHandler.postDelayed(timerRunnable, 0);
	}

	public void onPause() {
		timerHandler.removeCallbacks(timerRunnable);
	}

	/**
	 * Each call while playing adds the milliseconds since the last call and moves startTime, so
	 * reading it also advances the clock; the result is capped at duration * scale.
	 */
	public int getCurrentPosition() { 
		if(state == STATE_PLAY) {
			long newTime = System.nanoTime();
			position += (newTime - startTime) / 1000000;
			this.startTime = newTime;
		}
		
				
		if( position > duration * scale) {
			position = (int)(duration * scale);
		} 
		
		return position;
	}

	/**
	 * Advances when an image's timer reaches its scaled duration or a playing video's trimmed
	 * position reaches its item duration times scale, then reschedules itself after 50 ms.
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
	
			if (state == STATE_PLAY && timerOn
					&& getCurrentPosition() >= duration * scale) {
				setPlayerNextClip();
				timerOn = false;
			}

			int videoPosition = videoView.getCurrentPosition();
			int leftTrimming = getLeftVideoTrimming();
			
			int d = 0;
			if(getCurrentClip() != null) d = getCurrentClip().getClipDuration();
			if((state == STATE_PLAY) && getCurrentClip() != null && getCurrentClip().getType() == MovieItem.MOVIEITEM_TYPE_CLIP &&
				(videoPosition - leftTrimming) >= d  * scale) {
				setPlayerNextClip();
			
			}

			
			timerHandler.postDelayed(this, 50);
		}
	};
	
	public Player self() {
		return this;
	}
	

	

}
