package com.example.videoeditordemo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatalia.moviemaker.Clip;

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

public class MainActivity{ 
	static {
		// The static block runs once per class load, so the native library is in place before
		// nativeVideoTrimSplitMerging can be called.
		System.loadLibrary("ffmpegv6");
	};

	private Bitmap mBaseBitmap = null;

	private int mMergeForceAccuracy = 0;

	public static final String XVIDEO_LOGO_NAME = "logo.png";

	private SerializeEditData mEditData = null;

	private int mVideoExportType = 0;

	private Timer mTimer = new Timer(true);
	private TimerTask mTimerTask = null;

	private int mProgressInt = 0;
	private int[] mResult = new int[2];

	private ProgressBar mProgress = null;
	private TextView mTextView = null;
	private Button mButton = null;
	private Button mButtonStop = null;
	private Button stopExportButton;

	public Button myButton1;
	public Button myButton2;
	public Button myButton3;
	public Button myButton4;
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

	public final static int CLIP_PROCESSING_STATE = 0;
	public final static int MERGING_STATE = 1;
	public final static int MUSIC_ADDING_STATE = 2;
	public final static int OLD_EXPORT_STATE = 3;

	public int mExportState = 0;

	private boolean isBgExport;

	public int mProcessingClipIndex = 0;

	public boolean mContinueProcessing = true;

	private Activity localActivity;

	public native int nativeVideoTrimSplitMerging(SerializeEditData editData);

	/**
	 * Two or more items go through the native merge; exactly one is copied as is. An empty clip
	 * reaches the copy branch and fails on get(0).
	 */
	public void mergeAllClips(final Clip clip, String exportName) {
		if (clip.items.size() != 1) {

			mEditData = new SerializeEditData();// 待转码编辑数据，编辑视频根据这个来转码，意思是编辑完后需要保存编辑信息，然后开始转码
			mEditData.editType = 2;
			mEditData.inputFileTotalNum = clip.items.size();
			mEditData.inputFilePath = new ArrayList<String>();
			for (int i = 0; i < clip.items.size(); i++) {
				// The trimmed file is preferred, falling back to the original path when no trim
				// has been made.
				String tempFilePath = clip.items.get(i).getTrimPath();
				if (tempFilePath == null)
					tempFilePath = clip.items.get(i).getPath();
				mEditData.inputFilePath.add(tempFilePath);
			}

			mEditData.mergeTotalNum = clip.items.size();
			mEditData.mergeTmpFilePath = new ArrayList<String>();
			for (int i = 0; i < clip.items.size(); i++) {
				// One temporary file per input, e.g. three items give tmp0.mp4, tmp1.mp4 and
				// tmp2.mp4 under exportName.
				mEditData.mergeTmpFilePath.add(exportName + "/tmp" + i + ".mp4");
			}
			mEditData.mergeOutputFilePath = new ArrayList<String>();
			mEditData.mergeOutputFilePath.add(exportName +"/merge.mp4");

			/* Transcoding settings */
			mEditData.MergeVideoSizePreset = 1;
			// The merge output is set to 640x480 whatever the input sizes are.
			mEditData.MergeVideoWidth = 640;
			mEditData.MergeVideoHeight = 480;

			mEditData.MergeForceAccuracy = mMergeForceAccuracy;
			nativeVideoTrimSplitMerging(mEditData);
		} else {
			/**
			 * a single clip is copied as the merge result
			 */
			copyFile(clip.items.get(0).getPath(), exportName + "/merge.mp4");

		}

	}

	/**
	 * Returns false on any IOException and logs it; streams are left open when the copy throws.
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
		// The buffer is 1024 bytes, and only the count actually read is written each time.
		byte[] buffer = new byte[1024];
		int read;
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
