/*
 * Checks that clips survive a round trip through Clip's static storage calls (save, load,
 * deleteUID, getSavedClipsUIDs) on the Robolectric application context. Each test begins with
 * Media.install(), which clears the durations that the shadow MediaPlayer reports.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipStorageTest {
	private Context app;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void savingTwiceAddsTheUidOnce() {
		Clip clip = new Clip(app);
		Clip.save(app, clip);
		Clip.save(app, clip);
		Clip.save(app, new Clip(app));
		assertEquals(2, Clip.getSavedClipsUIDs(app).size());
		assertEquals(clip.UID, Clip.getSavedClipsUIDs(app).get(0));
	}

	@Test
	public void deletedOrNeverSavedClipLoadsAsNull() {
		Clip clip = new Clip(app);
		Clip.save(app, clip);
		Clip.deleteUID(app, clip.UID);
		assertNull(Clip.load(app, clip.UID));
		assertNull(Clip.load(app, "never-saved"));
	}

	@Test
	public void itemsComeBackInOrderWithTrimsTypeAndSound() {
		Clip clip = new Clip(app);
		clip.clipName = "Trip";
		String[] paths = { Media.video("v", 2), Media.image("p") };
		int[] types = { MovieItem.MOVIEITEM_TYPE_CLIP, MovieItem.MOVIEITEM_TYPE_IMAGE };
		// Item i gets trims of 10+i and 90-i, so the two items differ (10/90 and 11/89). A mix-up
		// of order or fields on reload would then fail the per-index checks.
		for (int i = 0; i < 2; i++) {
			MovieItem item = new MovieItem();
			item.setType(types[i]);
			item.setPath(paths[i]);
			item.leftTrimming = 10 + i;
			item.rightTrimming = 90 - i;
			clip.addItem(item);
		}
		MovieItem sound = Media.setSound(clip, Media.sound("music.mp3", 2));
		Clip.save(app, clip);

		Clip loaded = Clip.load(app, clip.UID);
		assertEquals("Trip", loaded.clipName);
		assertEquals(sound.getPath(), loaded.getSound().getPath());
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++) {
			MovieItem item = loaded.items.get(i);
			assertEquals(clip.items.get(i).UID, item.UID);
			assertEquals(paths[i], item.getPath());
			assertEquals(types[i], item.getType());
			assertEquals(10 + i, item.leftTrimming);
			assertEquals(90 - i, item.rightTrimming);
		}
	}
}
