/*
 * Turns a Clip's items into ffmpeg command lines and runs them in order through the FFmpeg
 * wrapper, reporting the end of a batch through OnConvert. trimMovies, createThumbnail and
 * removeSound fill the static commands list, reset commandNumber and start the first entry.
 * FFMpegExecute then launches each next entry from its onFinish handler and calls
 * OnConvert.onFinish after the last. convert runs one audio extraction outside that queue.
 */
package com.quatalia.moviemaker;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.zentenia.timeline.MovieItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class FFMpegDecoder {

	/**
	 * Timestamp pattern for output names; it has one-second resolution, so two results written
	 * within the same second get the same name.
	 */
	private static final String FILE_NAME_FORMAT = "yyyy-MM-dd-HH-mm-ss";  
	
	static int commandNumber = 0;
	
	/**
	 * Command queue shared by all batches; FFMpegExecute's onFinish reads it with commandNumber,
	 * so a new batch replaces the list a running chain continues with.
	 */
	static List<String[]> commands = new ArrayList<String[]>();
	
	public static void trimMovies(Context context, Clip clip, String tempPath, final OnConvert onConvert) {
		final FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);
		
		commands = new ArrayList<String[]>();  
		
		for (int i=0; i < clip.items.size(); i++) {

			int leftTrimming = clip.items.get(i).leftTrimming;
			int rightTrimming  = clip.items.get(i).rightTrimming ;
			
			// Only clip items whose trim range differs from the full 0..100 get a trim command;
			// untouched clips get no output file and no trim path here.
			if ((leftTrimming != 0 || rightTrimming != 100) &&
					clip.items.get(i).getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
				
				// Trim percentages become whole seconds: an original duration of 20000 ms with
				// left 25 and right 75 gives start 20000*25/1000/100 = 5 and end 15, so -t is 10.
				// Integer division drops fractions of a second.
				int start = clip.items.get(i).getOriginalDuration()*leftTrimming/1000/100;
				int end = clip.items.get(i).getOriginalDuration()*rightTrimming/1000/100;
				
				String[] command = new String[]{
						"-y", 
						"-ss", start+"",
						"-t", (end-start)+"",
						"-i", "" + clip.items.get(i).getPath(),
						"-c", "copy",
						tempPath + "/trim"+ i + ".mp4" 
						};
				
				clip.items.get(i).setTrimPath(tempPath + "/trim"+ i + ".mp4");
				
				commands.add(command);				
			}
			
			if (clip.items.get(i).getType() == MovieItem.MOVIEITEM_TYPE_IMAGE) {

				// Same seconds computation as above: an image shown for 3000 ms untrimmed gives
				// start 0 and end 3, so three copies image00001 to image00003 are written.
				int start = clip.items.get(i).getOriginalDuration()*leftTrimming/1000/100;
				int end = clip.items.get(i).getOriginalDuration()*rightTrimming/1000/100;
				
				// Each image gets its own directory, so sequences from different items never mix
				// under the shared image%05d pattern.
				File path = new File(tempPath + "/image" + i + "/");
				path.mkdirs();
				
				// One copy of the image per second, encoded below as a 1 fps sequence
				for (int frame = 1; frame<(end-start)+1; frame++) {
					
					String name;
					// Zero-pads to five digits to match the image%05d pattern below.
					if (frame < 10) {
						name = "0000" + frame;
					} else if (frame < 100) {
						name = "000" + frame;
					} else if (frame < 1000) {
						name = "00" + frame;
					} else if (frame < 10000) {
						name = "0" + frame;
					} else {
						name = "" + frame;
					}
							
					copyFile(clip.items.get(i).getPath(), tempPath + "/image" + i + "/" + "image" + name + ".JPG");
				}
				
				// Reads the numbered JPEG sequence with the image2 demuxer at 1 frame per second
				// and encodes it at 1500k, so each copy lasts one second.
				String[] imageCommand = new String[]{
						"-y",
						"-r", "1",
						"-f", "image2", 
						"-r", "1",
						"-i", tempPath + "/image" + i + "/" + "image%05d.JPG",
						"-b", "1500k",
						"-r", "1",
						tempPath + "/trim"+ i + ".mp4"
						};
				
				clip.items.get(i).setTrimPath(tempPath + "/trim"+ i + ".mp4");
				
				commands.add(imageCommand);				
			}
		}
		
		commandNumber = 0;
		
		// With no commands (no trimmed clips and no images) the callback fires at once,
		// synchronously.
		if (commands.size() == commandNumber) {
			if (onConvert != null) onConvert.onFinish();
		} else {
			FFMpegExecute(ffmpeg, commands.get(0), onConvert);
		}
		
	}

	public static void createThumbnail(Context context, Clip clip, String tempPath, final OnConvert onConvert) {
		
		// Returns without calling onConvert when the clip is empty or starts with an image, so
		// callers get no callback in that case.
		if (clip.items.size() == 0 ||
				clip.items.get(0).getType() != MovieItem.MOVIEITEM_TYPE_CLIP) {
			return;
		}
		
		final FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);
		
		commands = new ArrayList<String[]>();
		
		String[] command = new String[]{
				"-ss", "00:00:05",
				"-i", clip.items.get(0).getPath(), 
				"-f", "image2", 
				"-vframes", "1",
				tempPath + "/preview" + clip.UID + ".jpg"
				}; 
				
		commands.add(command);
		
		commandNumber = 0;
		
		if (commands.size() == commandNumber) {
			if (onConvert != null) onConvert.onFinish();
		} else {
			FFMpegExecute(ffmpeg, commands.get(0), onConvert);
		}
		
	}
	
	public static void removeSound(Context context, Clip clip, String tempPath, String resultPath, final OnConvert onConvert) {
		
		// Without background sound the merged movie is copied straight to a timestamped result
		// file and no ffmpeg command runs.
		if (clip.getSound() == null)  {
			copyFile(tempPath + "/merge.mp4", resultPath + "/moviemaker" + getDateFileName() + ".mp4");
			
			if (onConvert != null) onConvert.onFinish();
			
			return;
		}
		
		final FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);
		
		commands = new ArrayList<String[]>();
		
		// The steps below read each other's files in tempPath, so their order in commands is the
		// order they must run: strip audio, make temp.mp3, optionally loop it, cut it, then merge.
		String[] removeSound = new String[]{
				"-y",
				"-i", tempPath + "/merge.mp4",
				"-an",
				"-vcodec", "copy",
				tempPath + "/remove_sound.mp4"};

		commands.add(removeSound);
		
		boolean isLoop = false;
		// Both durations are taken from clip duration getters and compared below. cutSound treats the
		// clip duration as ms.
		int soundDuration = clip.getSound().getClipDuration();
		int movieDuration = clip.getClipDuration();

		// An .mp3 is copied to temp.mp3 immediately; other formats get a libmp3lame re-encode step
		// instead, queued after the audio strip.
		if (clip.getSound().getPath().endsWith(".mp3")) { 
			copyFile(clip.getSound().getPath(), tempPath + "/temp.mp3");
		} else {
			
			String[] reencodeSound = new String[]{
					"-y",
					"-i", clip.getSound().getPath(),
					"-acodec", "libmp3lame",
					tempPath + "/temp.mp3"
					};

			commands.add(reencodeSound);
			
		}

		if (soundDuration < movieDuration) {
			isLoop = true;
			// Enough copies to cover the movie: 25000 ms of movie and 10000 ms of sound give
			// 25000/10000 + 1 = 3 copies, 30000 ms in all, which the cut step then trims.
			int countSound = movieDuration / soundDuration + 1;
			try {			    
			    // The concat demuxer resolves the relative name temp.mp3 against the list file's
			    // directory, which is tempPath.
			    BufferedWriter out = new BufferedWriter(new FileWriter(tempPath + "/list.txt"));
			    
			    for (int i=0; i<countSound; i++) {
			    	out.append("file temp.mp3\n");
			    }
			    
			    out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			String[] loopSound = new String[]{
					"-y",
					"-f", "concat", 
					"-i", tempPath + "/list.txt",
					"-c", "copy", 
					tempPath + "/loop_sound.mp3"};

			commands.add(loopSound);
		}
		
		// Cuts the sound to the movie length in whole seconds, e.g. 25000 ms gives -t 25, taking
		// the looped file when one was made.
		String[] cutSound = new String[]{
				"-y",
				"-t", (clip.getClipDuration()/1000) + "",
				"-i", isLoop ? tempPath + "/loop_sound.mp3" : tempPath + "/temp.mp3",
				"-c", "copy",
				tempPath + "/result_sound.mp3"
			};

		commands.add(cutSound);
			
		// Combines the cut sound with the silent video; -strict experimental allows codecs ffmpeg
		// marks as experimental.
		String[] merge = new String[]{
				"-i", tempPath + "/result_sound.mp3",
				"-i", tempPath + "/remove_sound.mp4",
				"-strict", "experimental",
				resultPath + "/moviemaker" + getDateFileName() + ".mp4"
				};
		
		commands.add(merge);
		
		commandNumber = 0;
		
		if (commands.size() == commandNumber) {
			if (onConvert != null) onConvert.onFinish();
		} else {
			FFMpegExecute(ffmpeg, commands.get(0), onConvert);
		}
	}
	
	public static void FFMpegExecute(final FFmpeg ffmpeg, String[] command, final OnConvert onConvert) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {

			    @Override
			    public void onFailure(String s) {
			        Log.d("ffmpeg", "fail = " + s);
			    }

			    @Override
			    public void onSuccess(String s) {
			        Log.d("ffmpeg", "success = " + s);
			        
			    }

			    @Override
			    public void onProgress(String s) {
			    	Log.d("ffmpeg", s);
			    
			    	if (commandNumber == 1) {
			    		Log.d("ffmpeg2", s);
			    	}
			    }

			    @Override
			    public void onStart() {}

			    @Override
			    public void onFinish() {
			    	// Advancing here launches the next queued command; reaching the list size ends
			    	// the batch with onConvert.onFinish.
			    	commandNumber++;

			    	if (commands.size() != commandNumber) {
			    		FFMpegExecute(ffmpeg, commands.get(commandNumber), onConvert);
			    	} else {
						if (onConvert != null) onConvert.onFinish();
					}
			    	
			        Log.d("ffmpeg", "finish!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			    }
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
		}
	}
	
	private static boolean copyFile(String inputFile, String outputFile) {
		boolean res = true;
		
		try {
			InputStream in = new FileInputStream(new File(inputFile));

			OutputStream out = new FileOutputStream(new File(outputFile));

			copyFile(in, out);

			in.close();

			out.flush();
			out.close();

		} catch (IOException e) {
			res = false;
			
			Log.e("MovieMaker", "Failed to copy file: " + inputFile, e);
		}
		
		return res;
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];

		int read;

		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Formats the current local time with FILE_NAME_FORMAT; if that throws, a hex string of a
	 * random UUID's hash is used instead.
	 */
	public static String getDateFileName() {
		String name = "";
		
		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(FILE_NAME_FORMAT);
			name = sdf.format(cal.getTime());
		} catch (Exception e) {
			name = Integer.toHexString(UUID.randomUUID().hashCode());
		}

		return name;
	}
	
	/**
	 * Extracts only the audio of sourcePath into 16-bit PCM, 44100 Hz, stereo at newPath, without
	 * touching the shared command queue.
	 */
	public static void convert(Context context, String sourcePath, String newPath, final OnConvert onConvert) {

		final FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);
		
		// Paths are passed as whole arguments so spaces in them are kept intact
		String[] cmd = new String[]{
				"-i", String.valueOf(sourcePath),
				"-vn", "-acodec", "pcm_s16le", "-ar", "44100", "-ac", "2",
				String.valueOf(newPath)};
		
		try {
			ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

			    @Override
			    public void onFailure(String s) {
			        Log.d("ffmpeg", "fail = " + s);
			    }

			    @Override
			    public void onSuccess(String s) {
			        Log.d("ffmpeg", "success = " + s);
			        
			    }

			    @Override
			    public void onProgress(String s) {
			    	Log.d("ffmpeg", s);
			    }

			    @Override
			    public void onStart() {}

			    @Override
			    public void onFinish() {
					if (onConvert != null) onConvert.onFinish();
			        Log.d("ffmpeg", "finish!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			    }
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Unlike FFMpegExecute, a busy ffmpeg still ends with the callback, so the caller is
			// not left waiting.
			if (onConvert != null) onConvert.onFinish();
		}		
	}
	
	public static void loadFFMpegBinary(FFmpeg ffmpeg, final Context context) {
		try {
		    ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
				@Override
				  public void onFailure() {
					Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show();
				  }
				});			
		} catch (FFmpegNotSupportedException e) {
			Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show();
		}
	}

	public interface OnConvert {
		public void onFinish();
	}
	

}
