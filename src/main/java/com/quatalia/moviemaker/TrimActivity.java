/*
 * Hosts a trimming screen for a single clip item: it shows the item's thumbnails as a horizontal
 * strip, plays the clip, and lets a range bar set the item's trim points. Init reads the clip and
 * item IDs from the launching intent into the static clip before the adapter exists, and
 * updateTimeLine flattens every item's thumbnails into the frames array the adapter draws.
 * Scrolling the strip while stopped seeks the player to the matching time. While playing, a 100 ms
 * timer scrolls the strip to follow the player instead. Pixel and time positions convert through
 * getVelocity, which maps one default-length frame to maxWidth pixels.
 */
package com.quatalia.moviemaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.zentenia.billing.v3.Billing;
import com.zentenia.timeline.Frame;
import com.zentenia.timeline.MovieItem;
import com.zentenia.timeline.OnClipStateChange;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TrimActivity extends ActionBarActivity {
	/**
	 * Static, so the clip built by Init stays reachable from the listeners and from other screens;
	 * it is replaced on every onCreate.
	 */
	public static Clip clip;
	private  HListView timeFrames;
	private RangeBar rbTrimming;
	private TextView currTime;
	public static final int CLIP_TYPE = 0;
    public static final int ADD_TYPE_LEFT = 1;
    public static final int ADD_TYPE_RIGHT = 2;
    private  View timeLine;
    public Frame[] frames;
    private  int maxHeight = 180;
    private  int frameHeight = maxHeight;
    private  float aspectRatio = (float)3 / (float)4;
    /**
     * Frame slot width, 3/4 of the frame height; it starts at 180 * 0.75 = 135 and is recomputed
     * once the real strip height is known.
     */
    private  float maxWidth = frameHeight * aspectRatio;
    /**
     * Current horizontal scroll of the strip in pixels, kept up to date by onScroll and read by
     * Timer_Tick to compute the remaining distance.
     */
    private int currentOffset = 0;
    private ImagePagerAdapter imagePagerAdapter;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    
    private Player player; 
    private Timer myTimer;
    private ImageView btnPlay;
    /**
     * Runs on the UI thread each timer tick: it turns the player position into a pixel offset and
     * scrolls by the difference from the current offset, so the strip follows playback.
     */
    private Runnable Timer_Tick = new Runnable() {
 				
    		public void run() {
 		    float velocity = getVelocity();
 			float pix = 0;
 			int millis = player.getPlayerPosition();
 			pix = millis * velocity;
 			int diff = (int)(pix) - currentOffset;
 			timeFrames.smoothScrollBy(diff,0);
 			setCurrentTime(millis);
    		}
    };
    
    
    /**
     * Scroll listener
     */
    AbsHListView.OnScrollListener onScrollListener = new AbsHListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsHListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsHListView view, final int firstVisibleItem, int visibleItemCount, int totalItemCount) {
           if(player != null)
           {
        	  
        	   // The offset is refreshed on every scroll, including scrolls caused by Timer_Tick,
        	   // so the next tick's difference stays small.
        	   currentOffset = getHLScroll();
        	   
        	   // The timer is null only when not playing, so only user scrolls seek. Otherwise
        	   // Timer_Tick's scrolling would feed back into seeks.
        	   if(myTimer == null)
        	   {
	        	   float velocity = maxWidth * 1.0f / MovieItem.DEFAULT_FRAME_DURATION;
	   			   float pix = 0;
	   			   // Pixels divided by pixels-per-unit give time, e.g. 270 px at 135 px per
	   			   // default frame is two default frame durations.
	   			   pix = currentOffset * 1.0f / velocity;
	   			   player.seekToPlayer((int)pix);
	   			   setCurrentTime((int)pix);
        	   }
           }
        }
    };
   
    protected void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_trim);

	        initImageLoader(getApplicationContext());
	        imageLoader = ImageLoader.getInstance();
	        
	        
	        // Init must run before the adapter is created; it fills clip and frames, and onCreate
	        // reads clip.selectedItem further down.
	        Init(getApplicationContext());
	        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
 			decodingOptions.inSampleSize = 4;
	        // Decoding at a quarter size in RGB_565 keeps the many small strip thumbnails light in
	        // memory.
	        options = new DisplayImageOptions.Builder()
	  			.resetViewBeforeLoading(true).decodingOptions(decodingOptions).cacheInMemory(true)
	  			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
	  			.build();

	        imagePagerAdapter = new ImagePagerAdapter();
	        
	        timeLine = findViewById(R.id.timeLine);
			timeFrames = (HListView) findViewById(R.id.moveTimeLine);
			timeFrames.setAdapter(imagePagerAdapter);
			timeFrames.setOnScrollListener(onScrollListener);
			timeFrames.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			currTime = (TextView)findViewById(R.id.currTime);
  			player = (Player)findViewById(R.id.player);
  			player.setOnPlayMovie(new Player.OnPlayMovie(){
				@Override
				public void onFinish() {
					// Stops the follow timer when playback ends, so scrolling seeks again.
					cancelTimer();
				}
   		    });
   		
  			btnPlay = (ImageView)findViewById(R.id.btnPlay);
   		    btnPlay.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The return value tells whether playback is now running, which decides
					// whether the follow timer runs.
					boolean play = player.playPausePlayer();
					if(play)
					{
						setTimer();
					}
					else
					{
						cancelTimer();
					}
				}
   		    });
   		    
  		    
        
  		   rbTrimming = (RangeBar)findViewById(R.id.rbTrimming);
  		    
  		   // Thumb positions come from the stored trim values, so reopening the screen shows the
  		   // previous trim.
  		   rbTrimming.setThumbIndices(clip.selectedItem.leftTrimming, clip.selectedItem.rightTrimming);
  		   rbTrimming.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener(){
  			   @Override
  			   public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
  				            if(clip.selectedItem != null)
  				            {
  				        		clip.selectedItem.leftTrimming = leftThumbIndex;
  				        		clip.selectedItem.rightTrimming = rightThumbIndex;
  				        		
  				        		int duration = clip.selectedItem.getOriginalDuration();
  				        		
  				        		// Thumb indices are read as percentages of the original duration,
  				        		// e.g. an 8000 ms item with index 25 gives 2000 ms, drawn as
  				        		// 00.00.02.
  				        		int leftMS  = (int)(duration * (leftThumbIndex/100.0));
  				        		int rightMS = (int)(duration * (rightThumbIndex/100.0));
  				        		
  				        		rbTrimming.setLeftDrawText(""+msToString(leftMS, false));
  				        		rbTrimming.setRightDrawText(""+msToString(rightMS, false));
  				        		
  				        		// Thumbnails are regenerated for the new trim range, then the
  				        		// strip is rebuilt from them.
  				        		clip.selectedItem.generateThumbnails(getApplicationContext());
  				        		updateTimeLine(getApplicationContext());
  				        		
  				            }
  			   }   
  			        });
	        
	        player.setClip(clip);
	        player.setPlayerNextClip();
	        
	        // Ads load only in the free version without the remove_ads purchase. The view stays
	        // hidden until an ad actually loads.
	        if (!IsAdsHidden())
	        {
	    	    final AdView adView = (AdView) findViewById(R.id.adView);
	    	    final AdRequest adRequest = new AdRequest.Builder().build();
	    	    adView.setAdListener(new AdListener() {
	    	      public void onAdLoaded() {
	    	        adView.setVisibility(View.VISIBLE);
	    	      }
	    	    });    
	    	    adView.loadAd(adRequest);
	        }
	        
    }
	

    public boolean IsAdsHidden()
    {
        // A package name containing "full" counts as the paid build.
        if (isFullVersion()) return true;
        if (Billing.isItemPurchased(this, "remove_ads")) return true;
        return false;
    }

    protected boolean isFullVersion() {
        String pkgn = getPackageName();
        return pkgn.contains("full");
    }
    
	@Override
	protected void onStart() {
	    super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), getString(R.string.flurryApiKey));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}
	
	//возвращает растояние в пикселях против вмемени
	public float getVelocitySec()
	{
		// Pixels per 5 time units: maxWidth divided by 5.
		float velocity  = maxWidth * 1.0f / 5.0f;
		return velocity;
	}

	//возвращает растояние в пикселях против времени 
	public float getVelocity()
	{
		// Pixels per time unit: one frame of DEFAULT_FRAME_DURATION spans exactly maxWidth pixels.
		float velocity  = maxWidth * 1.0f / MovieItem.DEFAULT_FRAME_DURATION;
		return velocity;
	}
	
	//time in milliseconds
	public  float timeToPX(float time)
	{
		float px = time * getVelocity();
		return px;
	}
	
	public  float pxToTime(float px)
	{
		float time = px / getVelocity();
		return time;
	}
	
	public  void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		// The strip's real height is only known after layout, so sizes are recomputed here, capped
		// at 180 px. A 100 px strip gives a 75 px slot width.
		maxHeight = Math.min(timeLine.getHeight() , 180);
		frameHeight = maxHeight;
		maxWidth = frameHeight * aspectRatio;
		// Redraws the items so their widths and heights use the new sizes.
		imagePagerAdapter.notifyDataSetChanged();
	}
	
	    
		/**
		 * Derives the absolute scroll offset, which the list does not expose: it adds the widths
		 * of all items before the first visible one, then adds how far that item is scrolled past
		 * the left edge. E.g. on a 1080 px screen with first visible position 2 and frame width
		 * 135: 540 + 135 = 675, and a child left of -40 gives 715.
		 */
		public int getHLScroll()
		{
			int pos = 0;
			int cumParentScroll = 0;
			if(timeFrames != null && timeFrames.getChildAt(0) != null)
			{
				for (int i = 0; i < timeFrames.getFirstVisiblePosition(); i++)
				{
				    cumParentScroll += getWidthForClip(i);
				}
				View c = timeFrames.getChildAt(0);
				return cumParentScroll - c.getLeft();
			}
			return pos;
		}
		
		// width in pixels of the list item at the given position
		public int getWidthForClip(int position)
		{
			int widthItem;
			switch (imagePagerAdapter.getItemViewType(position))
			{
			case CLIP_TYPE:
				// Clip items sit one position after the left spacer, hence position - 1. The width
				// is the one stored by getView.
				widthItem = frames[position-1].width;
				break;
			case ADD_TYPE_LEFT:
			{
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				widthItem = width/2;
				break;
			}
			// The right spacer also falls here and counts as 0. getHLScroll only sums items before
			// the first visible one, so this matters only once the spacer scrolls off the left
			// edge.
			default:
				widthItem = 0;
				break;
			}
			return widthItem;
		}
	    
	  /**
	   * Lays the strip out as a left spacer, one item per frame, then a right spacer. Each spacer
	   * is half the screen wide, so at scroll 0 the first frame starts at the screen centre.
	   */
	  public class ImagePagerAdapter extends BaseAdapter {

		  	
		    @Override
	        public int getViewTypeCount() {
	            return 3;
	        }
	        
	        @Override
	    	public int getItemViewType(int position){
	    		
	    		int type = CLIP_TYPE;
	    		
	    		// With no frames the list holds only the left spacer.
	    		if(frames.length == 0)
	    		{
	    			type = ADD_TYPE_LEFT;
	    		}
	    		else
	    		if(position == 0) 
	    		{
	    			type = ADD_TYPE_LEFT;
	    		}
	    		else
	    		if(position == frames.length + 1)
	    		{
	    			type = ADD_TYPE_RIGHT;
	    		}
	    	
				 
	    		
	    		return type;
	    	}
	        
		    @Override
		    public int getCount() 
		    {
		    	// One spacer when empty, otherwise both spacers around all frames.
		    	return (frames.length == 0)? 1:frames.length + 2;
		    }
		 
		    @Override
		    public Object getItem(int position) 
		    {
		    	return null;
		    }
		 
		    @Override
		    public long getItemId(int position) 
		    {
		    	return position;
		    }
		    
			 @Override
			 public View getView(int position, View convertView, ViewGroup container) 
			 {
			    	View itemView  = convertView;
			    	
			    	int type = getItemViewType(position);
			    	if(type == ADD_TYPE_LEFT )
			    	{
			    		// Spacers are inflated afresh each time rather than reusing convertView,
			    		// so a recycled frame view is never mistaken for a spacer.
			    		itemView = getLayoutInflater().inflate(R.layout.item_empty, container, false);
			    		itemView.setOnClickListener(null);
			 			
			 			DisplayMetrics displaymetrics = new DisplayMetrics();
			 		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			 			int width = displaymetrics.widthPixels;
			    		AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(width/2,frameHeight);
						itemView.setLayoutParams(lp);
			    	}
			    	else
			    	if(type == ADD_TYPE_RIGHT)
			    	{
			    		itemView = getLayoutInflater().inflate(R.layout.item_empty, container, false);
			    		itemView.setOnClickListener(null);
			    		
			    		DisplayMetrics displaymetrics = new DisplayMetrics();
			 		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			 			int width = displaymetrics.widthPixels;
			    		AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(width/2,frameHeight);
						itemView.setLayoutParams(lp);
			    	}
			    	else
			    	{

			    		ViewHolder holder;
			    		if (itemView == null) {
			    			itemView = getLayoutInflater().inflate(R.layout.item_grid_image_gallery, container, false);
			    			holder = new ViewHolder();
			    			holder.imageView = (ImageView) itemView.findViewById(R.id.image);
			    			holder.border = (ImageView)itemView.findViewById(R.id.border);
			    			itemView.setTag(holder);
			    		}
			    		else 
			    		{
			    			holder = (ViewHolder) itemView.getTag();
			    		}
			    		
			    		// Width in default-frame units, e.g. a frame as long as
			    		// DEFAULT_FRAME_DURATION gives 1.0 and so maxWidth pixels.
			    		float timeWidth  = frames[position-1].duration * 1.0f / MovieItem.DEFAULT_FRAME_DURATION;
			    		float carriedFraction = 0.0f;
			    		int carriedPixels = 0;
			    		// Walks the frames up to and including this one, adding up the fractional
			    		// pixels lost by truncating each width. carriedPixels keeps the whole
			    		// pixels reached on the last step, so rounding does not pile up along the
			    		// strip.
			    		for(int i = 0; i <= position-1; i++)
			    		{
			    			int wholeWidth = (int)(maxWidth * (frames[i].duration/MovieItem.DEFAULT_FRAME_DURATION));
			    			float exactWidth = maxWidth * (frames[i].duration/MovieItem.DEFAULT_FRAME_DURATION);
			    			float fraction = exactWidth - wholeWidth;
			    			carriedFraction += fraction;
			    			carriedPixels = (int)carriedFraction;
			    			carriedFraction -= carriedPixels;
			    		}
			    		
			    		int maxW = (int)(maxWidth*timeWidth + carriedPixels);
						
						// The width is stored on the frame because getHLScroll and getWidthForClip
						// read it back.
						frames[position-1].width = maxW;
						// The width is kept at least 1 px, so a very short frame still gets a
						// view.
						if(frames[position-1].width == 0)
						{
							frames[position-1].width = 1;
						}
						
						AbsHListView.LayoutParams lp = new AbsHListView.LayoutParams(frames[position-1].width + 0,frameHeight);
						itemView.setLayoutParams(lp);

						// The thumbnail is generated before its path is passed to the image
						// loader, which caches the decoded image in memory.
						Clip.generateThumbnail(self(), frames[position-1]);
						imageLoader.displayImage(frames[position-1].path,holder.imageView, options);


	
			    		
			    	}
			    	return itemView;
			 } 

		  
		    class ViewHolder {
		    	ImageView imageView;
		    	ImageView border;
		    }
	}
	  
	 private String setLeadingZero(int time){
					        
		    	if(time < 10)
		    	{
		    		return "0" + time;
		    	}
		    	else
		    	{
		    		return "" + time;
		    	}
	  }
	 
	 private String setLeadingZero3(int time){
		 
	    	if(time < 10)
	    	{
	    		return "00"+time;
	    	}
	    	else
	    	   if(time < 100)
	    	   {
	    		   return "0"+time;
	    	   }
	    	   else
	    	   {
	    		   return ""+time;
	    	   }
	}
	 
	private String msToString(int millis, boolean currency)
	{

	   int ml = (millis % 1000);
	   int sec = (millis / 1000);
	   int s = sec % 60;
	   int m = sec / 60;
	   int h = m / 60;
	   String time =  setLeadingZero(h)+"."+setLeadingZero(m)+"."+setLeadingZero(s);
	   if(currency)
	   {
		     time +=  "."+setLeadingZero3(ml);
	   }
	   return time;
	}
	

	
	
	private void setCurrentTime(int millis)
	{
		currTime.setText(msToString(millis, true));
	}
	
	/**
	 * Sets up the image loader singleton, which must happen before getInstance is used in
	 * onCreate. LIFO order loads the most recently requested thumbnails first.
	 */
	public static void initImageLoader(Context context) {
   		
   		// This configuration tuning is custom. You can tune every option, you may tune some of them,
   		// or you can create default configuration by
   		//  ImageLoaderConfiguration.createDefault(this);
   		// method.
   		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
   			.threadPriority(Thread.NORM_PRIORITY - 2)
   			.denyCacheImageMultipleSizesInMemory()
   			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
   			.tasksProcessingOrder(QueueProcessingType.LIFO)
   			.build();
   		// Initialize ImageLoader with configuration.
   		ImageLoader.getInstance().init(config);
   	}
	
	
  public void Init(Context context)
   {
	  Intent intent = getIntent(); 
		if(intent != null)
		{
			String UID = intent.getStringExtra("clip_uid"); 
			String selected_item_UID = intent.getStringExtra("selected_item"); 
			
			 // The clip is loaded by the UID from the intent, then searched for the item whose UID
			 // matches the selected_item extra; only that item gets thumbnails.
			 Clip loadClip = Clip.load(self(), UID);
				MovieItem item = null;
				for(int i=0; i<loadClip.items.size(); i++)
				{
					if(loadClip.items.get(i).UID.equals(selected_item_UID))
					{
						item = loadClip.items.get(i);
						item.generateThumbnails(context);
						break;
					}
				}
				
				// Builds a new clip holding just the selected item under the same UID, so the
				// player and strip show only that item.
				Clip newclip = new Clip(self());
				newclip.UID = UID;
				newclip.addItem(item);
				newclip.selectedItem = item;
				
				
				
				newclip.setOnClipStateChange(new OnClipStateChange(){
					@Override
					public void OnPrepareSound() {
					    // Redraws the strip once the clip's sound is prepared.
					    imagePagerAdapter.notifyDataSetChanged();	
					}
				});
				
				
				clip = newclip;
				
				// Runs before the adapter exists, which is why updateTimeLine checks the adapter
				// for null.
				updateTimeLine(context);
		}
		  
   }
  
  /**
   * Ticks start at once and repeat every 100 ms on the timer's thread; TimerMethod hands each tick
   * to the UI thread, where views may be touched.
   */
  public void setTimer()
  {
  		    myTimer = new Timer();
  		    myTimer.schedule(new TimerTask() {          
  			@Override
  			public void run() {
  		               TimerMethod();
  			}

  		    }, 0, 100);
 }
  
  public void cancelTimer()
  {
	  if(myTimer != null)
  	  {
  		myTimer.cancel();
  		// Nulling the timer is what makes onScroll seek again and lets setTimer start a fresh one.
  		myTimer = null;
  	  }
  }
  
  private void TimerMethod()
  {
      this.runOnUiThread(Timer_Tick);
  }
  
  /**
   * Rebuilds the frames array as all thumbnails of all items in clip order, so adapter position p
   * - 1 maps to the p-th thumbnail overall.
   */
  public void updateTimeLine(Context context)
  {
	  List<Frame> allFrames = new ArrayList<Frame>();
	  for(int i = 0; i < clip.items.size(); i++)
	  {
		  MovieItem item = clip.items.get(i);
		  List<Frame> thumbnails = item.getThumbnails();
		  
		  
		  
		  allFrames.addAll(thumbnails);
	  }
	  
	      Frame[] res = new Frame[allFrames.size()];
	      for(int i = 0; i < allFrames.size(); i++)
	      {
	    	  res[i] = allFrames.get(i);
		   }
	      
	      frames = res;
	      if(imagePagerAdapter != null)
	      {
	    	  imagePagerAdapter.notifyDataSetChanged();
	      }
	  }
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing the menu leaves this screen with no option items.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	//функция Resume ******************************************************************************
	protected void onResume() {
		super.onResume();
		if(player != null)
		   player.onResume();
		// Restarts the follow timer only if the player is still playing after resume; onPause
		// always cancels it.
		if(player != null && player.isPlayerPlaying())
		   setTimer();
	}
	
	//функция pause ******************************************************************************
	@Override
	protected void onPause() {
		super.onPause();
		if(player != null)
		  player.onPause();
		cancelTimer();
	}
	
	public Context self()
	 {
		 return this;
	 }
	 
	/**
	 * Converts density-independent pixels to screen pixels with the display metrics.
	 */
	public static int dpToPix(int dp,Context context){
	        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                dp, context.getResources().getDisplayMetrics());
	    }
	 

}
