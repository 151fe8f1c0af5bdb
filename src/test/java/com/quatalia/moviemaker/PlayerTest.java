/*
 * Tests Player, a view that plays a Clip's items one after another: video items in its VideoView,
 * image items in its ImageView. Each test builds a fresh clip bound with setClip, adds items
 * through Media.addItem, and checks which item and position Player chooses across item boundaries.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private Context app;
	private Clip clip;
	private Player player;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
		clip = new Clip(app);
		player = new Player(app);
		player.setClip(clip);
	}

	private VideoView videoView() {
		return (VideoView) player.findViewById(R.id.videoView);
	}

	@Test
	public void seekToPlayerPicksTheItemAndThePositionInsideIt() {
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("a", 3), 0, 100);
		MovieItem second = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("b", 4), 0, 100);
		// With items of 3 s and 4 s, 5000 ms falls past the first 3000 ms. Player therefore loads
		// the second item and seeks 2000 ms into it.
		player.seekToPlayer(5000);
		assertSame(second, player.getCurrentClip());
		assertEquals(second.getPath(), shadowOf(videoView()).getVideoPath());
		assertEquals(2000, videoView().getCurrentPosition());
	}

	@Test
	public void playerPositionAddsTheEarlierItemsDurations() {
		String photo = Media.image("p");
		// Taking a photo as 5 s, trims of 60% and 80% give items of 3 s and 4 s. Seeking to 5000
		// lands 2000 ms into the second item, and the player position adds the first item's 3000
		// back.
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, photo, 0, 60);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, photo, 0, 80);
		player.seekToPlayer(5000);
		assertEquals(5000, player.getPlayerPosition());
		player.seekToPlayer(6000);
		assertEquals(6000, player.getPlayerPosition());
	}

	@Test
	public void nextClipMovesThroughVideoAndImageItemsThenReportsTheEnd() {
		MovieItem video = Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, Media.video("a", 4), 25, 100);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_IMAGE, Media.image("p"), 0, 20);
		boolean[] finished = { false };
		player.setOnPlayMovie(() -> finished[0] = true);

		assertSame(video, player.setPlayerNextClip());
		// The video starts at its left trim: 25% of 4000 ms is 1000.
		assertEquals(1000, videoView().getCurrentPosition());
		assertEquals(View.VISIBLE, videoView().getVisibility());
		player.setPlayerNextClip();
		// An image item hides the VideoView and shows the ImageView in its place.
		assertEquals(View.INVISIBLE, videoView().getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.imageView).getVisibility());

		player.onResume();
		// After onResume, play runs the 20% photo to the end within the 5 s wait. The end-of-movie
		// callback then fires, playback stops, and there is no next item.
		player.playPausePlayer();
		assertTrue(Media.waitFor(() -> finished[0], 5));
		assertTrue(!player.isPlayerPlaying());
		assertNull(player.setPlayerNextClip());
	}

	@Test
	public void videoSoundIsMutedWhileTheClipHasMusic() {
		String video = Media.video("a", 2);
		Media.addItem(clip, MovieItem.MOVIEITEM_TYPE_CLIP, video, 0, 100);
		Media.setSound(clip, Media.sound("song.mp3", 2));
		player.setPlayerNextClip();
		MediaPlayer videoPlayer = MediaPlayer.create(app, Uri.fromFile(new File(video)));
		// The prepared listener is taken from the VideoView shadow and called by hand. Video
		// volume is 0 while the clip has music and 1 once it has none, so the music is checked on
		// each prepare.
		MediaPlayer.OnPreparedListener prepared = shadowOf(videoView()).getOnPreparedListener();

		prepared.onPrepared(videoPlayer);
		assertEquals(0f, shadowOf(videoPlayer).getLeftVolume(), 0);
		clip.setSound(null);
		prepared.onPrepared(videoPlayer);
		assertEquals(1f, shadowOf(videoPlayer).getLeftVolume(), 0);
	}
}
