/*
 * Exercises the static steps of FFMpegDecoder (trimming, music handling and conversion) and
 * MainActivity.mergeAllClips, on files made by the host's ffmpeg in temp and result folders under
 * DCIM. The steps report completion through the shared onConvert callback, which sets done[0].
 * Tests wait on that flag while the main looper runs. FFMpegDecoder.commands is read to count and
 * inspect the commands a call queued.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.videoeditordemo.MainActivity;
import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {
	private Context app;
	private String temp;
	private String result;
	/**
	 * A one-element array so the callback lambda can change the flag; tests reset it to false
	 * before each further call.
	 */
	private final boolean[] done = { false };
	private final FFMpegDecoder.OnConvert onConvert = () -> done[0] = true;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
		temp = Media.folder() + "/temp";
		result = Media.folder() + "/result";
		new File(temp).mkdirs();
		new File(result).mkdirs();
	}

	/**
	 * Waits for the callback, then expects exactly one output whose name starts with "moviemaker"
	 * in the result folder.
	 */
	private File resultMovie() {
		assertTrue(Media.waitFor(() -> done[0], 60));
		File[] movies = new File(result).listFiles((dir, name) -> name.startsWith("moviemaker"));
		assertEquals(1, movies.length);
		return movies[0];
	}

	@Test
	public void trimMoviesQueuesCommandsOnlyForTrimmedClipsAndImages() {
		Clip clip = new Clip(app);
		String video = Media.video("v", 4);
		MovieItem untrimmed = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, video, 0, 100);
		MovieItem trimmed = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, video, 25, 100);
		MovieItem image = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, Media.image("p"), 0, 100);
		FFMpegDecoder.trimMovies(app, clip, temp, onConvert);

		// Only two commands are queued. The untrimmed clip gets none and keeps a null trim path.
		// The trimmed clip and the image become trim1 and trim2 in queue order.
		assertEquals(2, FFMpegDecoder.commands.size());
		assertNull(untrimmed.getTrimPath());
		assertEquals(temp + "/trim1.mp4", trimmed.getTrimPath());
		assertEquals(temp + "/trim2.mp4", image.getTrimPath());
		assertTrue(Media.waitFor(() -> done[0], 60));
		// 4 s kept from 25% to 100% gives 3 s. The image, with no duration of its own, comes out
		// as 5 s.
		assertEquals(3, Media.seconds(trimmed.getTrimPath()), 0.5);
		assertEquals(5, Media.seconds(image.getTrimPath()), 0.5);

		done[0] = false;
		// Setting an original duration of 100000 ms on the image makes its trimmed output 100 s
		// long.
		image.setOriginalDuration(100000);
		FFMpegDecoder.trimMovies(app, clip, temp, onConvert);
		assertTrue(Media.waitFor(() -> done[0], 60));
		assertEquals(100, Media.seconds(image.getTrimPath()), 0.5);

		done[0] = false;
		// With no items the callback fires before trimMovies returns, so no waiting is needed.
		FFMpegDecoder.trimMovies(app, new Clip(app), temp, onConvert);
		assertTrue(done[0]);
	}

	@Test
	public void removeSoundWithoutMusicCopiesTheMergedMovie() throws Exception {
		// With no music, merge.mp4 is copied into the result folder at the same byte length.
		Files.copy(new File(Media.video("merge", 2)).toPath(), new File(temp, "merge.mp4").toPath());
		FFMpegDecoder.removeSound(app, new Clip(app), temp, result, onConvert);
		assertTrue(done[0]);
		assertEquals(new File(temp, "merge.mp4").length(), resultMovie().length());
	}

	@Test
	public void removeSoundLoopsMusicShorterThanTheMovie() throws Exception {
		Clip clip = new Clip(app);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("v", 4), 0, 100);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, Media.image("p"), 0, 100);
		Media.setSound(clip, Media.sound("song.mp3", 2));
		Files.copy(new File(Media.video("merge", 9)).toPath(), new File(temp, "merge.mp4").toPath());
		// Files already sit under names this step uses, taken from a 1 s sound. The checks below
		// then see 9 s results rather than these leftovers.
		String earlier = Media.sound("earlier.mp3", 1);
		Files.copy(new File(earlier).toPath(), new File(temp, "remove_sound.mp4").toPath());
		Files.copy(new File(earlier).toPath(), new File(temp, "loop_sound.mp3").toPath());
		FFMpegDecoder.removeSound(app, clip, temp, result, onConvert);

		List<String> list = Files.readAllLines(new File(temp, "list.txt").toPath());
		// The concat list repeats the music enough times to cover the movie: 9000 / 2000 = 4, plus
		// 1 makes 5 entries of 2 s, which is 10 s for a 9 s movie.
		assertEquals(9000 / 2000 + 1, list.size());
		assertEquals("file temp.mp3", list.get(0));
		File movie = resultMovie();
		assertEquals(9, Media.seconds(movie.getPath()), 1);
		assertEquals(9, Media.seconds(temp + "/result_sound.mp3"), 1);
		String streams = Media.streams(movie.getPath());
		assertTrue(streams, streams.contains("audio") && streams.contains("video"));
	}

	@Test
	public void removeSoundReencodesMusicThatIsNotMp3First() throws Exception {
		Clip clip = new Clip(app);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("v", 2), 0, 100);
		String wav = Media.sound("song.wav", 3);
		Media.setSound(clip, wav);
		Files.copy(new File(wav).toPath(), new File(temp, "temp.mp3").toPath());
		// The video is made under DCIM and then moved into temp as merge.mp4.
		Media.video("merge", 2);
		new File(Media.folder(), "merge.mp4").renameTo(new File(temp, "merge.mp4"));
		FFMpegDecoder.removeSound(app, clip, temp, result, onConvert);

		// For WAV music there are four commands, and the second re-encodes with libmp3lame. The
		// wav copied in as temp.mp3 is therefore replaced by a real MP3 stream.
		assertEquals(4, FFMpegDecoder.commands.size());
		assertTrue(Arrays.asList(FFMpegDecoder.commands.get(1)).contains("libmp3lame"));
		resultMovie();
		assertTrue(Media.streams(temp + "/temp.mp3").startsWith("mp3,audio"));
	}

	@Test
	public void convertTakesOnlyTheAudioAs16BitStereoWav() {
		String wav = temp + "/sound.wav";
		FFMpegDecoder.convert(app, Media.video("v", 1), wav, onConvert);
		assertTrue(Media.waitFor(() -> done[0], 60));
		// The output has only one stream: 16-bit PCM audio at 44100 Hz with 2 channels and no
		// video.
		assertEquals("pcm_s16le,audio,44100,2", Media.streams(wav).trim());
	}

	@Test
	public void mergeAllClipsScalesAndJoinsSeveralItemsThroughTheNativeLibrary() {
		Clip clip = new Clip(app);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("v", 2), 0, 100);
		MovieItem silent = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, Media.image("p"), 0, 100);
		// The image item's trim path points to a 3 s test video made here with no audio stream.
		silent.setTrimPath(temp + "/silent.mp4");
		Media.run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=1",
				"-pix_fmt", "yuv420p", silent.getTrimPath());

		Robolectric.buildActivity(MainActivity.class).get().mergeAllClips(clip, temp);
		String merged = temp + "/merge.mp4";
		// 2 s video plus 3 s silent video gives 5 s. Both inputs are scaled to 640x480, an h264
		// video stream is produced, and an aac audio stream is added even though one input is
		// silent.
		assertEquals(5, Media.seconds(merged), 0.5);
		String streams = Media.streams(merged);
		assertTrue(streams, streams.contains("h264,video") && streams.contains("aac,audio"));
		assertTrue(Media.run("ffprobe", "-v", "error", "-show_entries", "stream=width,height", "-of", "csv=p=0",
				merged).contains("640,480"));
		assertFalse(new File(temp, "tmp1.mp4").length() == 0);
	}
}
