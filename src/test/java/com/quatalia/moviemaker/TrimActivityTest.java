/*
 * Drives TrimActivity under Robolectric on one-item clips saved through
 * ProjectsActivityTest.project, using media from Media. Each test opens the activity with the clip
 * and item uids in the intent, then acts through clicks, lifecycle calls or synthetic touches. The
 * checks cover how trimming splits an item into frames, how drags on the RangeBar and the strip
 * feed trimming and player position, when the currTime label keeps updating, and how a clip's
 * sound becomes gains.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.zentenia.timeline.Frame;
import com.zentenia.timeline.MovieItem;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {
	private Context app;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * left and right are trimming percentages, saved before the activity opens; the first test
	 * reads them back as RangeBar indices 10 and 90.
	 */
	private TrimActivity open(String path, int type, int left, int right) {
		Clip clip = ProjectsActivityTest.project(app, "Trip", path, type);
		clip.items.get(0).leftTrimming = left;
		clip.items.get(0).rightTrimming = right;
		Clip.save(app, clip);
		Intent intent = new Intent(app, TrimActivity.class).putExtra("clip_uid", clip.UID)
				.putExtra("selected_item", clip.items.get(0).UID);
		TrimActivity trim = Robolectric.buildActivity(TrimActivity.class, intent).setup().windowFocusChanged(true).get();
		// The strip fills after setup, so open waits for it to have children.
		Media.waitFor(() -> strip(trim).getChildCount() > 0, 5);
		return trim;
	}

	private HListView strip(TrimActivity trim) {
		return (HListView) trim.findViewById(R.id.moveTimeLine);
	}

	private String currTime(TrimActivity trim) {
		return ((TextView) trim.findViewById(R.id.currTime)).getText().toString();
	}

	/**
	 * y is fixed at 10 because the RangeBar and the strip read only x.
	 */
	static void touch(View view, int action, float x) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	/**
	 * Pauses with a condition that is never true, blanks the label, then pauses again. The result
	 * is true only if nothing rewrote currTime in the meantime, meaning its updates have stopped.
	 */
	private boolean currTimeStaysBlank(TrimActivity trim) {
		Media.waitFor(() -> false, 1);
		((TextView) trim.findViewById(R.id.currTime)).setText("");
		Media.waitFor(() -> false, 1);
		return currTime(trim).isEmpty();
	}

	@Test
	public void openShowsTheItemsFramesWithTheirThumbnailsBetweenPaddingCells() {
		String video = Media.video("beach", 12);
		int[] colors = { Color.RED, Color.BLUE };
		// Positions are in microseconds. Trimming 10 to 90 of the 12-second video starts at 1200
		// ms, and the second frame starts 5000 ms later.
		long[] positions = { 1200 * 1000L, 6200 * 1000L };
		for (int i = 0; i < 2; i++) {
			Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
			picture.eraseColor(colors[i]);
			ShadowMediaMetadataRetriever.addFrame(video, positions[i], picture);
		}
		TrimActivity trim = open(video, MovieItem.MOVIEITEM_TYPE_CLIP, 10, 90);

		ListAdapter adapter = strip(trim).getAdapter();
		assertEquals(4, adapter.getCount());
		assertEquals(TrimActivity.ADD_TYPE_LEFT, adapter.getItemViewType(0));
		assertEquals(TrimActivity.ADD_TYPE_RIGHT, adapter.getItemViewType(3));
		Frame[] frames = trim.frames;
		// 80 percent of 12000 ms is 9600 ms, split into a 5000 ms frame and a 4600 ms rest. Width
		// follows duration, so the second frame is 0.92 as wide as the first.
		assertEquals(5000, frames[0].duration);
		assertEquals(4600, frames[1].duration);
		assertEquals(frames[0].width * 0.92, frames[1].width, 1.5);
		for (int i = 0; i < 2; i++) {
			Bitmap thumbnail = BitmapFactory.decodeFile(frames[i].path.replace("file://", ""));
			int pixel = thumbnail.getPixel(16, 12);
			assertTrue(i == 0 ? Color.red(pixel) > 200 : Color.blue(pixel) > 200);
		}
		RangeBar rangeBar = (RangeBar) trim.findViewById(R.id.rbTrimming);
		assertEquals(10, rangeBar.getLeftIndex());
		assertEquals(90, rangeBar.getRightIndex());
	}

	@Test
	public void movingARangeBarThumbTrimsTheItemAndRedrawsTheStrip() {
		TrimActivity trim = open(Media.video("long", 60), MovieItem.MOVIEITEM_TYPE_CLIP, 0, 100);
		// An untrimmed 60-second item gives 12 frames of 5000 ms.
		assertEquals(12, trim.frames.length);
		RangeBar rangeBar = (RangeBar) trim.findViewById(R.id.rbTrimming);
		// This is the same radius RangeBar uses, so x = radius is index 0, which picks the left
		// thumb, and a quarter of the track further on is index 25.
		float radius = rangeBar.getHeight() / 6f;
		touch(rangeBar, MotionEvent.ACTION_DOWN, radius);
		touch(rangeBar, MotionEvent.ACTION_MOVE, radius + (rangeBar.getWidth() - 2 * radius) / 4);
		touch(rangeBar, MotionEvent.ACTION_UP, radius + (rangeBar.getWidth() - 2 * radius) / 4);

		assertEquals(25, TrimActivity.clip.selectedItem.leftTrimming);
		assertEquals(100, TrimActivity.clip.selectedItem.rightTrimming);
		// 25 percent of 60 seconds is 15 seconds. That leaves 45 seconds, or 9 frames, which is 11
		// cells with padding once the strip redraws.
		assertEquals("00.00.15", rangeBar.getLeftDrawText());
		assertEquals("00.01.00", rangeBar.getRightDrawText());
		assertEquals(9, trim.frames.length);
		Media.waitFor(() -> false, 1);
		assertEquals(11, strip(trim).getAdapter().getCount());
	}

	@Test
	public void playShowsTheTimeUntilPausedOrTheMovieEnds() {
		TrimActivity trim = open(Media.image("photo"), MovieItem.MOVIEITEM_TYPE_IMAGE, 0, 40);
		Player player = (Player) trim.findViewById(R.id.player);
		View play = trim.findViewById(R.id.btnPlay);
		play.performClick();
		assertTrue(player.isPlayerPlaying());
		assertTrue(Media.waitFor(() -> currTime(trim).matches("00\\.00\\.0[01]\\.\\d{3}"), 2));
		play.performClick();
		assertFalse(player.isPlayerPlaying());
		assertTrue(currTimeStaysBlank(trim));

		play.performClick();
		// The third click plays again, and the wait ends when the player stops on its own at the
		// end.
		assertTrue(Media.waitFor(() -> !player.isPlayerPlaying(), 5));
		assertTrue(currTimeStaysBlank(trim));
	}

	@Test
	public void leavingThePlayingScreenStopsTheTimeAndComingBackRestartsIt() {
		TrimActivity trim = open(Media.image("photo"), MovieItem.MOVIEITEM_TYPE_IMAGE, 0, 100);
		trim.findViewById(R.id.btnPlay).performClick();
		trim.onPause();
		assertTrue(currTimeStaysBlank(trim));
		trim.onResume();
		assertTrue(Media.waitFor(() -> !currTime(trim).isEmpty(), 2));
	}

	@Test
	public void draggingThePausedStripSeeksThePlayerToTheTimeUnderIt() {
		TrimActivity trim = open(Media.video("beach", 12), MovieItem.MOVIEITEM_TYPE_CLIP, 0, 100);
		HListView strip = strip(trim);
		touch(strip, MotionEvent.ACTION_DOWN, 200);
		touch(strip, MotionEvent.ACTION_MOVE, 100);
		touch(strip, MotionEvent.ACTION_UP, 100);

		// The test takes maxWidth pixels per 5000 ms, so the 100-pixel scroll is 100 / (maxWidth /
		// 5000) ms. A 120-pixel timeLine gives maxWidth 90 and 5555 ms, shown as 00.00.05.555.
		float maxWidth = Math.min(trim.findViewById(R.id.timeLine).getHeight(), 180) * 0.75f;
		int ms = (int) (100 / (maxWidth / 5000));
		assertEquals(100, trim.getHLScroll());
		assertEquals(String.format("00.00.%02d.%03d", ms / 1000, ms % 1000), currTime(trim));
		assertEquals(ms, ((Player) trim.findViewById(R.id.player)).getPlayerPosition());
	}

	@Test
	public void musicIsPreparedInTheBackgroundAndReportedThroughTheClip() {
		Clip clip = new Clip(app);
		boolean[] prepared = { false };
		clip.setOnClipStateChange(() -> prepared[0] = true);
		MovieItem sound = Media.setSound(clip, Media.sound("song.mp3", 2));

		assertTrue(Media.waitFor(() -> prepared[0], 30));
		int[] gains = sound.getSoundFile().getGainHeights();
		// Two seconds of 44100 samples in 1152-sample frames is about 76.6 gains; a middle gain
		// over 1000 shows real sound rather than silence.
		assertEquals(2 * 44100 / 1152.0, gains.length, 3);
		assertTrue(gains[gains.length / 2] > 1000);
	}
}
