package com.quatalia.moviemaker;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.zentenia.timeline.MovieItem;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper, the host's part: makes small media with the machine's ffmpeg and tells
 * Robolectric's MediaPlayer each file's real duration, as the phone's player would know it.
 */
public class Media {
	/**
	 * Durations in ms, keyed by data source. An unknown source reports 0.
	 */
	private static final Map<DataSource, Integer> durations = new HashMap<DataSource, Integer>();

	public static void install() {
		// The map is static. Clearing it keeps one test's files from giving lengths in another.
		durations.clear();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
				durations.getOrDefault(dataSource, 0), 0));
		// A call in a state that doesn't allow it reports an error, as on the phone.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
	}

	public static File folder() {
		// mkdirs() on every call, because the emulated storage may be empty at the start of each
		// test.
		File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
		folder.mkdirs();
		return folder;
	}

	/** Adds an item kept from left to right percent, with its frames, as the editor adds one. */
	public static MovieItem addItem(Clip clip, int type, String path, int left, int right) {
		MovieItem item = new MovieItem();
		item.setType(type);
		item.setPath(path);
		item.leftTrimming = left;
		item.rightTrimming = right;
		item.generateThumbnails(RuntimeEnvironment.getApplication());
		clip.addItem(item);
		return item;
	}

	public static MovieItem setSound(Clip clip, String path) {
		MovieItem sound = new MovieItem();
		sound.setType(MovieItem.MOVIEITEM_TYPE_SOUND);
		sound.setPath(path);
		clip.setSound(sound);
		return sound;
	}

	public static String video(String name, int seconds) {
		return make(name + ".mp4", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25",
				"-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-preset", "ultrafast",
				"-pix_fmt", "yuv420p", "-c:a", "aac");
	}

	public static String image(String name) {
		return make(name + ".jpg", "-f", "lavfi", "-i", "color=c=orange:s=320x240", "-frames:v", "1");
	}

	public static String sound(String name, int seconds) {
		return make(name, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
	}

	private static String make(String name, String... args) {
		String path = new File(folder(), name).getPath();
		// Room for "ffmpeg", "-y", the args, "-shortest" and the output path. -y overwrites an
		// earlier file of that name. -shortest stops at the end of the shortest input.
		String[] cmd = new String[args.length + 4];
		cmd[0] = "ffmpeg";
		cmd[1] = "-y";
		System.arraycopy(args, 0, cmd, 2, args.length);
		cmd[args.length + 2] = "-shortest";
		cmd[args.length + 3] = path;
		run(cmd);
		// The real length, in ms, from ffprobe. A file with no media gives -1000.
		int ms = (int) (seconds(path) * 1000);
		durations.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("file://" + path)), ms);
		durations.put(DataSource.toDataSource(path), ms);
		return path;
	}

	/** The file's duration, or -1 if ffprobe finds no media in it. */
	public static double seconds(String path) {
		String out = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).trim();
		return out.isEmpty() || out.equals("N/A") ? -1 : Double.parseDouble(out);
	}

	public static String streams(String path) {
		return run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name,sample_rate,channels",
				"-of", "csv=p=0", path);
	}

	public static String run(String... cmd) {
		try {
			// stderr is discarded and stdin is empty, so ffmpeg never stops to wait for input.
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD)
					.redirectInput(new File("/dev/null")).start();
			// Output is read before waitFor(), so a full pipe cannot block the process.
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper, its clock in step with real time, until the condition holds, for at most the given seconds. */
	public static boolean waitFor(BooleanSupplier condition, int timeoutSeconds) {
		long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// Each loop advances the looper clock by 20 ms and sleeps 20 ms, keeping it near real
			// time. An interrupt ends the wait with false.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}
}
