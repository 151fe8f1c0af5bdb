/*
 * Stand-in for Ringdroid's SoundFile: decodes a sound file to 16-bit PCM through the machine's
 * ffmpeg and gives one gain per frame of samples.
 */
package com.ringdroid.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SoundFile {
	public static final int SAMPLES_PER_FRAME = 1152;

	private final short[] samples;

	public interface ProgressListener {
	}

	public static class InvalidInputException extends Exception {
		public InvalidInputException(String message) {
			super(message);
		}
	}

	private SoundFile(short[] samples) {
		this.samples = samples;
	}

	/**
	 * progressListener is ignored and ProgressListener is empty in this stub; Ringdroid's create
	 * calls its reportProgress while decoding and stops when it returns false.
	 */
	public static SoundFile create(String path, ProgressListener progressListener)
			throws FileNotFoundException, IOException, InvalidInputException {
		if (!new File(path).isFile()) throw new FileNotFoundException(path);
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-vn", "-f", "s16le",
				"-ac", "1", "-ar", "44100", "-").redirectError(ProcessBuilder.Redirect.DISCARD)
				.redirectInput(new File("/dev/null")).start();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) pcm.write(buffer, 0, read);
		int code;
		try {
			code = p.waitFor();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		byte[] bytes = pcm.toByteArray();
		if (code != 0 || bytes.length < 2) throw new InvalidInputException("no audio in " + path);
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return new SoundFile(samples);
	}

	/** Root mean square of each frame's samples. */
	public int[] getGainHeights() {
		int[] gains = new int[(samples.length + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
		for (int f = 0; f < gains.length; f++) {
			int end = Math.min(samples.length, (f + 1) * SAMPLES_PER_FRAME);
			double sum = 0;
			for (int i = f * SAMPLES_PER_FRAME; i < end; i++) sum += (double) samples[i] * samples[i];
			gains[f] = (int) Math.sqrt(sum / (end - f * SAMPLES_PER_FRAME));
		}
		return gains;
	}
}
