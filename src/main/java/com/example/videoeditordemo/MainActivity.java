/*
 * Runs the editor screen for one saved clip, which it loads from the "clip_uid" extra. It lists
 * the clip's items and music, and adds videos, photos or music through the system picker. Tapping
 * a row opens the trim screen, the play button drives the player, and every change is saved
 * through Clip.save before the list is redrawn. Export runs as a chain: trimMovies works on a
 * freshly loaded copy, a background thread merges the results into merge.mp4, and removeSound then
 * runs on the main thread and writes into the result folder. The export button stays disabled
 * until the last step finishes.
 */
package com.example.videoeditordemo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatalia.moviemaker.Clip;
import com.quatalia.moviemaker.FFMpegDecoder;
import com.quatalia.moviemaker.Player;
import com.quatalia.moviemaker.R;
import com.quatalia.moviemaker.TrimActivity;
import com.quatalia.moviemaker.Utils;
import com.zentenia.timeline.MovieItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xvideo.videoeditor.database.SerializeEditData;

public class MainActivity extends ActionBarActivity { 
	static {
		// The native merge method declared below can only run once this library is loaded, and the
		// static block loads it as soon as the class itself is loaded.
		System.loadLibrary("ffmpegv6");
	};

	private Bitmap mBaseBitmap = null;

	/**
	 * Passed as MergeForceAccuracy to each native merge, and nothing in this class sets it to
	 * anything but zero.
	 */
	private int mMergeForceAccuracy = 0;

	public static final String XVIDEO_LOGO_NAME = "logo.png";

	private SerializeEditData mEditData = null;

	private int mVideoExportType = 0;

	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask = null;

	private int mProgressInt = 0;
	private int[] mResult = new int[2];

	private ProgressBar mProgress = null;
	private TextView mMusicTextView = null;
	private Button mExportButton = null;
	private Button mButtonStop = null;
	private Button stopExportButton;

	public Button addVideoButton;
	public Button addPhotoButton;
	public Button musicButton;
	public Button playButton;
	private Handler mHandler;
	public String txtManufacturer;
	public String txtPhoneModel;
	public Button myButton5;
	public Button myButton6;
	public double mVideoEditingDuration;
	public long mVideoEditingEndTime;
	public long mVideoEditingStartTime;
	private Activity context;
	/**
	 * the TextView shows the progress information
	 */
	private TextView tx_progress;
	private TextView mExportTitleTextView = null;
	public boolean mResultNoError = true;

	/**
	 * These states index the label array in showExportState, so they must keep the values 0 to 2
	 * in this order; OLD_EXPORT_STATE (3) has no label there.
	 */
	public final static int CLIP_PROCESSING_STATE = 0;
	public final static int MERGING_STATE = 1;
	public final static int MUSIC_ADDING_STATE = 2;
	public final static int OLD_EXPORT_STATE = 3;

	public int mExportState = 0;

	private boolean isBgExport;

	public int mProcessingClipIndex = 0;

	public boolean mContinueProcessing = true;

	private Activity localActivity;

	/**
	 * Reads every input, temp and output path and the merge settings from editData; mergeAllClips
	 * calls it on a background thread and ignores the returned int.
	 */
	public native int nativeVideoTrimSplitMerging(SerializeEditData editData);

	/**
	 * Request codes sorted in onActivityResult; REQUEST_CODE_TRIM is handled whatever result code
	 * comes back.
	 */
	public static final int REQUEST_CODE_ADD_VIDEO = 1;
	public static final int REQUEST_CODE_ADD_PHOTO = 2;
	public static final int REQUEST_CODE_MUSIC = 3;
	public static final int REQUEST_CODE_TRIM = 4;

	private Clip clip;
	private Player player;
	private ArrayAdapter<String> itemsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		context = this;
		mHandler = new Handler();
		// Whichever way the editor closes, the projects list reloads.
		setResult(RESULT_OK);
		// Clip.load returns null when no clip with this UID is marked as existing, so the caller
		// must pass the UID of a saved clip.
		clip = Clip.load(this, getIntent().getStringExtra("clip_uid"));
		setTitle(clip.clipName);

		player = (Player) findViewById(R.id.player);
		player.setClip(clip);
		mMusicTextView = (TextView) findViewById(R.id.tvMusic);
		tx_progress = (TextView) findViewById(R.id.tvProgress);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		itemsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lvItems = (ListView) findViewById(R.id.lvItems);
		lvItems.setAdapter(itemsAdapter);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The trim screen is given only UIDs, so the clip is saved first to make the
				// stored copy match the list on screen.
				Clip.save(context, clip);
				Intent intent = new Intent(context, TrimActivity.class);
				intent.putExtra("clip_uid", clip.UID);
				// position indexes clip.items directly, because showClip adds exactly one adapter
				// row per item, in list order.
				intent.putExtra("selected_item", clip.items.get(position).UID);
				startActivityForResult(intent, REQUEST_CODE_TRIM);
			}
		});
		addVideoButton = pickButton(R.id.btnAddVideo, "video/*", REQUEST_CODE_ADD_VIDEO);
		addPhotoButton = pickButton(R.id.btnAddPhoto, "image/*", REQUEST_CODE_ADD_PHOTO);
		musicButton = pickButton(R.id.btnMusic, "audio/*", REQUEST_CODE_MUSIC);
		playButton = (Button) findViewById(R.id.btnPlay);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// playPausePlayer's result is read as "now playing", so the label names what the
				// next tap will do.
				playButton.setText(player.playPausePlayer() ? "Pause" : "Play");
			}
		});
		player.setOnPlayMovie(new Player.OnPlayMovie() {
			@Override
			public void onFinish() {
				playButton.setText("Play");
			}
		});
		mExportButton = (Button) findViewById(R.id.btnExport);
		mExportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				export();
			}
		});
		showClip();
	}

	/**
	 * Opens the system content picker filtered by the MIME type; the picked URI comes back to
	 * onActivityResult under requestCode.
	 */
	private Button pickButton(int id, final String type, final int requestCode) {
		Button button = (Button) findViewById(id);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(type);
				startActivityForResult(intent, requestCode);
			}
		});
		return button;
	}

	/** Lists the clip's items and music, and puts the player at the clip's start. */
	private void showClip() {
		itemsAdapter.clear();
		for (MovieItem item : clip.items) {
			// Durations are divided by 1000, so an item of 2500 shows as "name.mp4  2.5 s".
			itemsAdapter.add(new File(item.getPath()).getName() + "  " + item.getClipDuration() / 1000f + " s");
		}
		mMusicTextView.setText(clip.getSound() == null ? "No music"
				: "Music: " + new File(clip.getSound().getPath()).getName());
		player.seekToPlayer(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The trim values are read from TrimActivity's static clip, not from the result intent,
		// and copied onto the item with the same UID, with its thumbnails rebuilt.
		if (requestCode == REQUEST_CODE_TRIM) {
			MovieItem trimmed = TrimActivity.clip.selectedItem;
			for (MovieItem item : clip.items) {
				if (item.UID.equals(trimmed.UID)) {
					item.leftTrimming = trimmed.leftTrimming;
					item.rightTrimming = trimmed.rightTrimming;
					item.generateThumbnails(this);
				}
			}
		} else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			MovieItem item = new MovieItem();
			item.setPath(getPath(data.getData()));
			if (requestCode == REQUEST_CODE_MUSIC) {
				item.setType(MovieItem.MOVIEITEM_TYPE_SOUND);
				// Music replaces the clip's single sound item instead of being added to the list.
				clip.setSound(item);
			} else {
				item.setType(requestCode == REQUEST_CODE_ADD_PHOTO ? MovieItem.MOVIEITEM_TYPE_IMAGE
						: MovieItem.MOVIEITEM_TYPE_CLIP);
				item.generateThumbnails(this);
				clip.addItem(item);
			}
		} else {
			// A cancelled pick or one without a URI saves and redraws nothing.
			return;
		}
		Clip.save(this, clip);
		showClip();
	}

	/** A picked document's file path: the media store's for a content URI, else the URI's own. */
	private String getPath(Uri uri) {
		// For a content URI, the DATA column of the media store gives the file path; if the query
		// returns no cursor or no row, the URI's own path is used.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					// The finally block closes the cursor even when the path is returned from
					// inside the try.
					if (cursor.moveToFirst()) return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/** Trims, merges, then adds the music, each step started when the one before finishes. */
	private void export() {
		// A fresh copy, so that no trim path of an earlier export is reused.
		final Clip exportClip = Clip.load(this, clip.UID);
		// Stops here with a message, so the trim and merge steps never see a clip without items.
		if (exportClip.items.isEmpty()) {
			tx_progress.setText("Nothing to export: add a video or a photo first");
			return;
		}
		final String resultDir = Utils.getFolderPath(getString(R.string.app_name));
		// The callbacks read this field later; the button stays disabled until the chain ends, so
		// no second export can change it in the meantime.
		exportName = Utils.getFolderPath(getString(R.string.app_name) + "/.export");
		// The chain reuses fixed file names, and an image's frames from an earlier export would be
		// read again.
		emptyFolder(new File(exportName));
		mExportButton.setEnabled(false);
		mProgress.setVisibility(View.VISIBLE);
		showExportState(CLIP_PROCESSING_STATE);
		// Merging runs on its own thread because both the native merge and the copy block, and
		// mHandler, made on the main thread in onCreate, brings the last step and every UI change
		// back to that thread.
		FFMpegDecoder.trimMovies(this, exportClip, exportName, new FFMpegDecoder.OnConvert() {
			@Override
			public void onFinish() {
				showExportState(MERGING_STATE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mergeAllClips(exportClip, exportName);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								showExportState(MUSIC_ADDING_STATE);
								FFMpegDecoder.removeSound(context, exportClip, exportName, resultDir,
										new FFMpegDecoder.OnConvert() {
									@Override
									public void onFinish() {
										mProgress.setVisibility(View.GONE);
										mExportButton.setEnabled(true);
										tx_progress.setText("Movie saved in " + resultDir);
									}
								});
							}
						});
					}
				}).start();
			}
		});
	}

	private void showExportState(int state) {
		mExportState = state;
		// The state indexes this array, e.g. MERGING_STATE (1) shows "Merging clips".
		tx_progress.setText(new String[] { "Processing clips", "Merging clips", "Adding music" }[state]);
	}

	private static void emptyFolder(File folder) {
		// Subfolders are emptied before they are deleted, while the folder itself is kept.
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) emptyFolder(file);
			file.delete();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		player.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		player.onPause();
	}

	/**
	 * Two or more items go through the native merge; exactly one is copied, its trimmed file when
	 * it has one. An empty clip reaches the copy branch and fails on get(0).
	 */
	public void mergeAllClips(final Clip clip, String exportName) {
		// Any item count other than one, zero included, goes through the native merge.
		if (clip.items.size() != 1) {

			mEditData = new SerializeEditData();// 待转码编辑数据，编辑视频根据这个来转码，意思是编辑完后需要保存编辑信息，然后开始转码
			mEditData.editType = 2;
			mEditData.inputFileTotalNum = clip.items.size();
			mEditData.inputFilePath = new ArrayList<String>();
			for (int i = 0; i < clip.items.size(); i++) {
				// An item's trimmed output is used when it exists; otherwise the source file is
				// used.
				String tempFilePath = clip.items.get(i).getTrimPath();
				if (tempFilePath == null)
					tempFilePath = clip.items.get(i).getPath();
				mEditData.inputFilePath.add(tempFilePath);
			}

			mEditData.mergeTotalNum = clip.items.size();
			mEditData.mergeTmpFilePath = new ArrayList<String>();
			for (int i = 0; i < clip.items.size(); i++) {
				// One temp file per input, tmp0.mp4, tmp1.mp4 and so on, in the export folder
				// emptied at the start of each export.
				mEditData.mergeTmpFilePath.add(exportName + "/tmp" + i + ".mp4");
			}
			mEditData.mergeOutputFilePath = new ArrayList<String>();
			// Both branches write to merge.mp4, so the music step that follows finds the same name
			// whichever way was taken.
			mEditData.mergeOutputFilePath.add(exportName +"/merge.mp4");

			/* Transcoding settings */
			mEditData.MergeVideoSizePreset = 1;
			// Every merge is written at a fixed 640 by 480, with size preset 1.
			mEditData.MergeVideoWidth = 640;
			mEditData.MergeVideoHeight = 480;

			mEditData.MergeForceAccuracy = mMergeForceAccuracy;
			nativeVideoTrimSplitMerging(mEditData);
		} else {
			/**
			 * a single clip is copied as the merge result, trimmed file first, as above
			 */
			String tempFilePath = clip.items.get(0).getTrimPath();
			if (tempFilePath == null)
				tempFilePath = clip.items.get(0).getPath();
			// The copy's boolean result is not checked; a failure only shows up in the log.
			copyFile(tempFilePath, exportName + "/merge.mp4");

		}

	}

	/**
	 * Returns false and logs when opening, reading or writing throws an IOException.
	 */
	private static boolean copyFile(String inFileName, String outFileName) {
		boolean result = true;
		try {
			InputStream in = new FileInputStream(new File(inFileName));
			OutputStream out = new FileOutputStream(new File(outFileName));
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (IOException e) {
			result = false;
			Log.e("MovieMaker", "Failed to copy file: " + inFileName, e);
		}
		return result;
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// read returns -1 at end of stream, and only the bytes actually read are written out.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	String[] str;
	boolean isfinished;
	String outputPath = null;
	String exportName;

	int ex_id = -1;

	String dstFileName = null;

}
