/*
 * Holds an ordered list of MovieItems and one optional sound item, and stores them in
 * SharedPreferences. An index store named "clips" keeps the count and each UID by position, and a
 * store named "clip" plus the UID keeps the name, the sound path, an exist flag and each item's
 * fields under index-suffixed keys. Items added through addItem, addItemFirst or setSound get this
 * clip as their state listener, and OnPrepareSound is passed on to the OnClipStateChange listener
 * when one is set. Thumbnail files are made on demand, by copying an image or by taking one frame
 * from a video.
 */
package com.quatalia.moviemaker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.zentenia.timeline.Frame;
import com.zentenia.timeline.MovieItem;
import com.zentenia.timeline.OnClipStateChange;
import com.zentenia.timeline.OnMovieStateChange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 
 * Clip class it is collection of MovieItems.
 */
public class Clip implements OnMovieStateChange
{
	 
  
	public String clipName = "";
	public List<MovieItem> items = new ArrayList<MovieItem>();
	public MovieItem selectedItem = null;
	private OnClipStateChange onClipStateChange;
	private MovieItem sound;
	/**
	 * The context given to the constructor; setSound uses it to build the sound item's thumbnails.
	 */
	private Context context;
	/**
	 * A random UUID on construction, which load replaces with the stored one; it names the clip's
	 * preference store.
	 */
	public String UID;

	public Clip(Context _context)
	{
		super();
		context = _context;
		UID = UUID.randomUUID().toString();
	}

	/**
	 * Set onclip state change listener
	 */
	public void setOnClipStateChange(OnClipStateChange _onClipStateChangeListener)
	{
		onClipStateChange = _onClipStateChangeListener;
	}

	/**
	 * Clear all current items
	 */
	public void clearItems()
	{
		this.items.clear();
	}

	/**
	 * Add new item to clip
	 */
	public void addItem(MovieItem item)
	{
		item.setOnMovieStateChange(this);
		this.items.add(item);
	}

	/**
	 * add item to first position in clip
	 */
	public void addItemFirst(MovieItem item)
	{
		item.setOnMovieStateChange(this);
		this.items.add(0, item);
	}

	/**
	 * Get clip size
	 */
	public int size()
	{
		return this.items.size();
	}

	/**
	 * Remove item from clip
	 */
	public void remove(MovieItem item)
	{
		// The listener is cleared before the item is removed by equality from the list.
		item.setOnMovieStateChange(null);
		this.items.remove(item);
	}

	/**
	 * Get clip duration
	 */
	public int getClipDuration()
	{
		// Sums the item durations, e.g. 2000 and 3500 give 5500; the sound item is not counted.
		int res = 0;
		for (int i = 0; i < this.items.size(); i++)
		{
			res += this.items.get(i).getClipDuration();
		}
		return res;
	}

	/**
	 * Generate Thumbnail specific to frame id
	 */
	public void generateThumbnail(Context context, String frameUID)
	{
		// Searches every item's frames in order and works on the first frame with this UID; if
		// none matches, nothing happens.
		for (int i = 0; i < this.items.size(); i++)
		{
			List<Frame> frames = this.items.get(i).getThumbnails();
			for (int j = 0; j < frames.size(); j++)
			{
				if (frames.get(j).UID.equals(frameUID))
				{
					generateThumbnail(context, frames.get(j));
					return;
				}
			}
		}
	}

	/**
	 * Set frame scale of all items
	 */
	public void setFrameScale(Context context, float frameScale)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			this.items.get(i).setFrameScale(context, frameScale);
		}
	}

	/*
	 * Generate Thumbnail for clip
	 */
	public static void generateThumbnail(Context context, Frame frame)
	{
		String path = frame.path.replace("file://", "");
		File checkFile = new File(path);
		if (!(checkFile).exists())
		{
			// Makes sure the .temp folder under external storage exists; the thumbnail itself is
			// written to the frame's own path.
			String dir = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/.temp";
			File file = new File(dir);
			file.mkdirs();
			/*
			 * generating thumbnail in case of image
			 */
			if (frame.parentMovieItem.getType() == MovieItem.MOVIEITEM_TYPE_IMAGE)
			{
				String copyFrom = frame.parentMovieItem.getPath();

				// For an image, the thumbnail is a plain byte copy of the image file, and the copy
				// result is not checked.
				copyFile(copyFrom, path);
			}
			/*
			 * generating thumbnail in case of clip
			 */
			else if (frame.parentMovieItem.getType() == MovieItem.MOVIEITEM_TYPE_CLIP)
			{
				try
				{
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(frame.parentMovieItem.getPath());
					// frame.position is used as the time for getFrameAtTime, which takes
					// microseconds; OPTION_CLOSEST picks the nearest frame rather than only a sync
					// frame.
					Bitmap bitmap = retriever.getFrameAtTime(frame.position, MediaMetadataRetriever.OPTION_CLOSEST);
					retriever.release();
					Clip.saveBitmap(path, bitmap);
				} catch (Exception ex)
				{
					// Failures are only logged, and only in debug builds.
					if(BuildConfig.DEBUG)Log.d("Movie", "Generate Thumbnail Exception = " + ex.toString());
				}
			}

		}
	}

	/**
	 * Responsible for copy file from source to destination
	 * 
	 */
	private static boolean copyFile(String inFileName, String outFileName)
	{
		boolean result = true;
		try
		{
			InputStream in = new FileInputStream(new File(inFileName));
			OutputStream out = new FileOutputStream(new File(outFileName));
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e)
		{
			result = false;
		}
		return result;
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}

	/*
	 * Save the bitmap specific to given path
	 */
	private static void saveBitmap(String path, Bitmap bitmap)
	{
		// A null bitmap is skipped without writing anything.
		if (bitmap == null) return;
		try
		{
			OutputStream os = new FileOutputStream(path);
			// Written as JPEG at quality 90 whatever the path's extension, then recycled, so the
			// caller must not use the bitmap afterwards.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			os.flush();
			os.close();

			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static List<String> getSavedClipsUIDs(Context context)
	{
		SharedPreferences sPref = context.getSharedPreferences("clips", Context.MODE_PRIVATE);
		// Reads "clip_size", then "uid0" up to "uid" plus clip_size minus one; a missing entry
		// comes back as "0".
		int clipSize = sPref.getInt("clip_size", 0);
		List<String> savedClips = new ArrayList<String>();
		for (int i = 0; i < clipSize; i++)
		{
			savedClips.add(sPref.getString("uid" + i, "0"));
		}
		return savedClips;
	}

	/**
	 * Only sets "exist" to false; the UID stays in the index list, and load returns null for it
	 * from then on.
	 */
	public static void deleteUID(Context context, String UID)
	{
		if(BuildConfig.DEBUG)Log.d("Movie", "delete clip uid = " + UID);
		SharedPreferences sPref = context.getSharedPreferences("clip" + UID, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("exist", false);
		ed.commit();
	}

	public static void checkAndAddUID(Context context, Clip clip)
	{
		List<String> savedClips = getSavedClipsUIDs(context);
		int index = -1;
		// Appends the UID only when it is missing, so saving again never duplicates it; e.g. with
		// clip_size 2 it writes "uid2" and sets clip_size to 3.
		for (int i = 0; i < savedClips.size(); i++)
		{
			if (savedClips.get(i).equals(clip.UID))
			{
				index = i;
				break;
			}
		}
		if (index < 0)
		{
			SharedPreferences sPref = context.getSharedPreferences("clips", Context.MODE_PRIVATE);
			int clipSize = sPref.getInt("clip_size", 0);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putInt("clip_size", clipSize + 1);
			ed.putString("uid" + clipSize, clip.UID);
			ed.commit();
		}
	}

	public static void save(Context context, Clip clip)
	{
		checkAndAddUID(context, clip);
		SharedPreferences sPref = context.getSharedPreferences("clip" + clip.UID, Context.MODE_PRIVATE);
		if(BuildConfig.DEBUG)Log.d("Movie", "save clip uid = " + clip.UID);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putString("clip_name", clip.clipName);
		ed.putBoolean("exist", true);
		if (clip.getSound() != null)
		{
			ed.putString("sound_path", clip.getSound().getPath());
		}
		else
		{
			// An empty string stands for no sound, and load reads it that way.
			ed.putString("sound_path", "");
		}

		// Items are written under keys with an index suffix; load reads only up to this count, so
		// keys left over from a longer list are ignored.
		ed.putInt("clip_size", clip.items.size());
		for (int i = 0; i < clip.items.size(); i++)
		{
			ed.putString("UID" + i, clip.items.get(i).UID);
			ed.putString("path" + i, clip.items.get(i).getPath());
			ed.putInt("leftTrimming" + i, clip.items.get(i).leftTrimming);
			ed.putInt("rightTrimming" + i, clip.items.get(i).rightTrimming);
			ed.putInt("clipDuration" + i, clip.items.get(i).getClipDuration());
			ed.putInt("clipType" + i, clip.items.get(i).getType());
		}
		// commit writes synchronously before returning.
		ed.commit();
	}

	public static Clip load(Context context, String clipUID)
	{
		SharedPreferences sPref = context.getSharedPreferences("clip" + clipUID, Context.MODE_PRIVATE);
		if(BuildConfig.DEBUG)Log.d("Movie", "load clip uid = " + clipUID);
		Clip clip = new Clip(context);
		clip.UID = clipUID;
		boolean exist = sPref.getBoolean("exist", false);
		// A clip never saved, or marked deleted, comes back as null instead of as an empty clip.
		if (!exist)
		{
			if(BuildConfig.DEBUG)Log.d("Movie", "not exist");
			clip = null;
		}
		else
		{
			if(BuildConfig.DEBUG)Log.d("Movie", "exist");
			clip.clipName = sPref.getString("clip_name", "");
			String soundPath = sPref.getString("sound_path", "");
			if (!soundPath.equals(""))
			{
				MovieItem sound = new MovieItem();
				sound.setType(MovieItem.MOVIEITEM_TYPE_SOUND);
				sound.setPath(soundPath);
				clip.setSound(sound);
			}
			int clipSize = sPref.getInt("clip_size", 0);
			for (int i = 0; i < clipSize; i++)
			{
				MovieItem item = new MovieItem();
				item.UID = sPref.getString("UID" + i, "");
				item.setPath(sPref.getString("path" + i, ""));
				item.leftTrimming = sPref.getInt("leftTrimming" + i, 0);
				// Missing trim values default to 0 and 100.
				item.rightTrimming = sPref.getInt("rightTrimming" + i, 100);
				item.setOriginalDuration(sPref.getInt("clipDuration" + i, 0));
				item.setType(sPref.getInt("clipType" + i, MovieItem.MOVIEITEM_TYPE_CLIP));
				// Thumbnails are rebuilt on every load, and items go straight into the list rather
				// than through addItem, so no listener is set on them.
				item.generateThumbnails(context);

				clip.items.add(item);
			}
		}
		return clip;
	}

	@Override
	public void OnPrepareSound()
	{
		// The event is passed on only when a listener has been set.
		if (onClipStateChange != null)
		{
			this.onClipStateChange.OnPrepareSound();
		}
	}

	public MovieItem getSound()
	{
		return sound;
	}

	public void setSound(MovieItem sound)
	{
		this.sound = sound;
		// Passing null clears the sound; otherwise the item gets this clip as its listener and its
		// thumbnails are built with the stored context.
		if (sound != null)
		{
			this.sound.setOnMovieStateChange(this);
			this.sound.generateThumbnails(context);
		}
	}
}
