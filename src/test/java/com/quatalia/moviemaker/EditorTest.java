/*
 * Drives MainActivity, the editor, which is opened by an intent that carries a saved clip's UID
 * under "clip_uid". Tests click its buttons and answer its picker and trim-screen requests through
 * ShadowActivity. They then reload the clip from storage to see what the editor saved. The export
 * test runs real ffmpeg work and lets the main looper run for up to 180 seconds while it waits for
 * the final message.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.videoeditordemo.MainActivity;
import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	private Context app;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity open(Clip clip) {
		Intent intent = new Intent(app, MainActivity.class).putExtra("clip_uid", clip.UID);
		// setup() takes the activity through create, start and resume, so its views and adapter
		// exist before the test touches them.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ListView items(Activity activity) {
		return (ListView) activity.findViewById(R.id.lvItems);
	}

	/**
	 * Acts like a content picker. It clicks the button, asserts that the started intent is
	 * ACTION_GET_CONTENT with the given MIME type, and answers RESULT_OK with a file URI for the
	 * path.
	 */
	private void pick(MainActivity editor, int button, String type, String path) {
		editor.findViewById(button).performClick();
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals(type, started.intent.getType());
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(path))));
	}

	/**
	 * The clip is saved first because the editor loads it by UID from storage, not from this
	 * object.
	 */
	private Clip emptyClip(String name) {
		Clip clip = new Clip(app);
		clip.clipName = name;
		Clip.save(app, clip);
		return clip;
	}

	@Test
	public void openShowsTitleItemsMusicAndPlaysTheClip() {
		Clip clip = ProjectsActivityTest.project(app, "Trip", Media.video("beach", 2), MovieItem.MOVIEITEM_TYPE_CLIP);
		Media.setSound(clip, Media.sound("song.mp3", 3));
		Clip.save(app, clip);

		MainActivity editor = open(clip);
		assertEquals("Trip", editor.getTitle().toString());
		// A row shows the file name, two spaces, then the duration in seconds with one decimal.
		assertEquals("beach.mp4  2.0 s", items(editor).getAdapter().getItem(0));
		assertEquals("Music: song.mp3", text(editor, R.id.tvMusic));

		Player player = (Player) editor.findViewById(R.id.player);
		// The play button toggles playback and swaps its label between Play and Pause.
		editor.findViewById(R.id.btnPlay).performClick();
		assertTrue(player.isPlayerPlaying());
		assertEquals("Pause", text(editor, R.id.btnPlay));
		editor.findViewById(R.id.btnPlay).performClick();
		assertEquals("Play", text(editor, R.id.btnPlay));
	}

	@Test
	public void pickedVideoAndPhotoBecomeItemsOfTheSavedClip() {
		Clip clip = emptyClip("New");
		MainActivity editor = open(clip);
		String video = Media.video("clip", 2);
		String photo = Media.image("photo");
		pick(editor, R.id.btnAddVideo, "video/*", video);
		pick(editor, R.id.btnAddPhoto, "image/*", photo);

		Clip saved = Clip.load(app, clip.UID);
		assertEquals(video, saved.items.get(0).getPath());
		assertEquals(MovieItem.MOVIEITEM_TYPE_CLIP, saved.items.get(0).getType());
		assertEquals(photo, saved.items.get(1).getPath());
		assertEquals(MovieItem.MOVIEITEM_TYPE_IMAGE, saved.items.get(1).getType());
		// 7000 ms is the 2 s video plus the photo, which counts as 5 s: 2000 + 5000.
		assertEquals(7000, saved.getClipDuration());
		assertEquals(2, items(editor).getAdapter().getCount());
	}

	@Test
	public void pickedSoundBecomesTheMusic() throws Exception {
		Clip clip = emptyClip("New");
		MainActivity editor = open(clip);
		String song = Media.sound("song.mp3", 2);
		pick(editor, R.id.btnMusic, "audio/*", song);

		MovieItem sound = Clip.load(app, clip.UID).getSound();
		assertEquals(song, sound.getPath());
		assertEquals(MovieItem.MOVIEITEM_TYPE_SOUND, sound.getType());
		assertEquals("Music: song.mp3", text(editor, R.id.tvMusic));

		// A text file is registered to make the shadow MediaPlayer throw IOException. Even though
		// it cannot be read as sound, the music label still shows its name.
		String notes = Media.folder() + "/notes.txt";
		Files.write(Paths.get(notes), "not sound".getBytes());
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("file://" + notes)), new IOException());
		pick(editor, R.id.btnMusic, "audio/*", notes);
		assertEquals("Music: notes.txt", text(editor, R.id.tvMusic));
	}

	@Test
	public void tappedItemOpensTheTrimScreenAndItsTrimIsSaved() {
		Clip clip = ProjectsActivityTest.project(app, "Trip", Media.video("beach", 4), MovieItem.MOVIEITEM_TYPE_CLIP);
		MainActivity editor = open(clip);
		ListView list = items(editor);
		// Rows are attached while the looper runs, so the test waits for the single row before
		// clicking it.
		Media.waitFor(() -> list.getChildCount() == 1, 5);
		list.performItemClick(list.getChildAt(0), 0, 0);

		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(TrimActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(clip.UID, started.intent.getStringExtra("clip_uid"));
		assertEquals(clip.items.get(0).UID, started.intent.getStringExtra("selected_item"));

		// Building TrimActivity from the started intent fills the static TrimActivity.clip. The
		// test edits its selected item directly. The trim is still saved although the result comes
		// back as RESULT_CANCELED.
		Robolectric.buildActivity(TrimActivity.class, started.intent).setup();
		TrimActivity.clip.selectedItem.leftTrimming = 25;
		shadowOf(editor).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		MovieItem item = Clip.load(app, clip.UID).items.get(0);
		assertEquals(25, item.leftTrimming);
		assertEquals(100, item.rightTrimming);
		// Keeping 25% to 100% of a 4 s video leaves 75%: 4000 × 0.75 = 3000 ms, shown as "3.0 s".
		assertEquals(3000, item.getClipDuration());
		assertEquals("beach.mp4  3.0 s", list.getAdapter().getItem(0));
	}

	@Test
	public void exportTrimsMergesAndAddsTheMusicIntoTheAppFolder() {
		Clip clip = ProjectsActivityTest.project(app, "Trip", Media.video("beach", 4), MovieItem.MOVIEITEM_TYPE_CLIP);
		clip.items.get(0).leftTrimming = 25;
		clip.items.get(0).generateThumbnails(app);
		MovieItem photo = new MovieItem();
		photo.setType(MovieItem.MOVIEITEM_TYPE_IMAGE);
		photo.setPath(Media.image("photo"));
		photo.generateThumbnails(app);
		clip.addItem(photo);
		Media.setSound(clip, Media.sound("song.mp3", 3));
		Clip.save(app, clip);

		MainActivity editor = open(clip);
		editor.findViewById(R.id.btnExport).performClick();
		// The first progress text is already set when the click returns, before any media work
		// finishes.
		assertEquals("Processing clips", text(editor, R.id.tvProgress));
		String folder = Utils.getFolderPath(app.getString(R.string.app_name));
		// The export ends in MUSIC_ADDING_STATE once the "Movie saved in" message appears.
		assertTrue(Media.waitFor(() -> text(editor, R.id.tvProgress).equals("Movie saved in " + folder), 180));
		assertEquals(MainActivity.MUSIC_ADDING_STATE, editor.mExportState);

		File[] movies = new File(folder).listFiles((dir, name) -> name.startsWith("moviemaker"));
		assertEquals(1, movies.length);
		// About 8 s: the video trimmed to 3 s plus the 5 s photo, with a tolerance of one second.
		assertEquals(8, Media.seconds(movies[0].getPath()), 1);
		assertTrue(Media.streams(movies[0].getPath()).contains("audio"));
	}

	@Test
	public void exportOfAClipWithoutItemsSaysSo() {
		MainActivity editor = open(emptyClip("Empty"));
		editor.findViewById(R.id.btnExport).performClick();
		assertEquals("Nothing to export: add a video or a photo first", text(editor, R.id.tvProgress));
	}

	@Test
	public void playOnAClipWithoutItemsKeepsTheEditorRunning() {
		MainActivity editor = open(emptyClip("Empty"));
		editor.findViewById(R.id.btnPlay).performClick();
		// Runs the looper for one second only to let posted work happen. The editor still shows
		// Pause with no items.
		Media.waitFor(() -> false, 1);
		assertEquals("Pause", text(editor, R.id.btnPlay));
	}

	@Test
	public void backReturnsOkForTheProjectsListToReload() {
		MainActivity editor = open(emptyClip("Empty"));
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
	}
}
