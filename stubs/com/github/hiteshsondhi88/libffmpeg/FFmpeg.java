/*
 * Stand-in for FFmpegAndroid's FFmpeg: runs the machine's own ffmpeg with the given arguments in
 * the background and reports to the handler on the main thread.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
	private static FFmpeg instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean running = false;
	private boolean loaded = false;

	/**
	 * The context goes unused here; FFmpegAndroid keeps it to find its bundled binary.
	 */
	public static synchronized FFmpeg getInstance(Context context) {
		if (instance == null) instance = new FFmpeg();
		return instance;
	}

	/**
	 * The handler is never called here, while FFmpegAndroid's loadBinary reports its outcome
	 * through it.
	 */
	public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
		if (loaded) return;
		try {
			Process p = new ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			loaded = p.waitFor() == 0;
			if (loaded) return;
		} catch (Exception e) {
			// no ffmpeg here
		}
		throw new FFmpegNotSupportedException("ffmpeg cannot be run");
	}

	public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
			throws FFmpegCommandAlreadyRunningException {
		if (running) throw new FFmpegCommandAlreadyRunningException("ffmpeg is already running");
		running = true;
		final List<String> command = new ArrayList<String>();
		command.add("ffmpeg");
		for (String arg : cmd) command.add(arg);
		post(new Runnable() { public void run() { handler.onStart(); } });
		new Thread(new Runnable() {
			public void run() {
				final StringBuilder output = new StringBuilder();
				int code = -1;
				try {
					Process p = new ProcessBuilder(command).redirectErrorStream(true)
							.redirectInput(new File("/dev/null")).start();
					BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						final String progress = line;
						output.append(line).append('\n');
						post(new Runnable() { public void run() { handler.onProgress(progress); } });
					}
					code = p.waitFor();
				} catch (Exception e) {
					output.append(e.toString());
				}
				final boolean success = code == 0;
				post(new Runnable() {
					public void run() {
						if (success) handler.onSuccess(output.toString());
						else handler.onFailure(output.toString());
						running = false;
						handler.onFinish();
					}
				});
			}
		}).start();
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}
}
