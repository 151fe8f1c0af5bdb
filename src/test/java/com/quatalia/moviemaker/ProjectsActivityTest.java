/*
 * Tests ProjectsActivity, the list of saved clips, where each row shows a name, a duration and a
 * preview and a final cell starts a new project. Tests create projects from the menu or that cell,
 * open one in the editor, delete one by long press through a confirmation dialog, and check the ad
 * banner and the remove_ads purchase. project() is also used by EditorTest to get a saved clip
 * with one untrimmed item.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.videoeditordemo.MainActivity;
import com.zentenia.billing.v3.Billing;
import com.zentenia.billing.v3.util.IabHelper;
import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {
	private Context app;

	@Before
	public void setUp() {
		Media.install();
		app = RuntimeEnvironment.getApplication();
	}

	static Clip project(Context context, String name, String path, int type) {
		Clip clip = new Clip(context);
		clip.clipName = name;
		Media.addItem(clip, type, path, 0, 100);
		Clip.save(context, clip);
		return clip;
	}

	private ProjectsActivity launch() {
		return Robolectric.buildActivity(ProjectsActivity.class).setup().get();
	}

	/**
	 * Rows are attached while the looper runs, so this waits until every adapter entry has a child
	 * view.
	 */
	private View row(ProjectsActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.lvProjects);
		Media.waitFor(() -> list.getChildCount() == list.getAdapter().getCount(), 5);
		return list.getChildAt(position);
	}

	private String name(ProjectsActivity activity, int position) {
		TextView name = (TextView) row(activity, position).findViewById(R.id.tvProjectName);
		// The new-project cell has no name view, so it reads as null.
		return name == null ? null : name.getText().toString();
	}

	private void confirm(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Null text leaves the dialog's fields alone for dialogs that only ask to confirm. Idling
		// afterwards runs the work the click posted.
		if (text != null) ((EditText) dialog.findViewById(R.id.edNewProjectName)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsEachProjectWithDurationAndPictureThenTheNewProjectCell() {
		Clip video = project(app, "Holiday", Media.video("holiday", 6), MovieItem.MOVIEITEM_TYPE_CLIP);
		project(app, "Photos", Media.image("photo"), MovieItem.MOVIEITEM_TYPE_IMAGE);
		ProjectsActivity activity = launch();

		assertEquals("Holiday", name(activity, 0));
		// A 6 s video shows as "00.00.06" and a photo as "00.00.05", with seconds in the last
		// group.
		assertEquals("00.00.06", ((TextView) row(activity, 0).findViewById(R.id.tvProjectDuration)).getText().toString());
		assertEquals("Photos", name(activity, 1));
		assertEquals("00.00.05", ((TextView) row(activity, 1).findViewById(R.id.tvProjectDuration)).getText().toString());
		assertNull(name(activity, 2));
		assertNotNull(row(activity, 2).findViewById(R.id.ivItem));

		// The preview is written into the app folder as "preview" + UID + ".jpg". The test waits
		// up to 30 s for it and for both row images.
		File preview = new File(Utils.getFolderPath(app.getString(R.string.app_name)), "preview" + video.UID + ".jpg");
		assertTrue(Media.waitFor(() -> preview.length() > 0
				&& ((ImageView) row(activity, 0).findViewById(R.id.image)).getDrawable() != null
				&& ((ImageView) row(activity, 1).findViewById(R.id.image)).getDrawable() != null, 30));
	}

	@Test
	public void newProjectFromMenuOrCellIsSavedAndOpensTheEditor() {
		ProjectsActivity activity = launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionNewProject));
		confirm("Trip");

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		// The editor is started for result with request code 1, and the new project takes row 0
		// with the new-project cell after it.
		assertEquals(1, started.requestCode);
		assertEquals("Trip", Clip.load(app, started.intent.getStringExtra("clip_uid")).clipName);
		assertEquals("Trip", name(activity, 0));

		row(activity, 1).findViewById(R.id.ivItem).performClick();
		// An empty name is accepted and stored as "".
		confirm("");
		String uid = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("clip_uid");
		assertEquals("", Clip.load(app, uid).clipName);
		assertEquals(2, Clip.getSavedClipsUIDs(app).size());
	}

	@Test
	public void openingAProjectStartsTheEditorAndItsReturnReloadsTheList() {
		Clip clip = project(app, "Old name", Media.image("photo"), MovieItem.MOVIEITEM_TYPE_IMAGE);
		ProjectsActivity activity = launch();
		row(activity, 0).findViewById(R.id.ivItem).performClick();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(clip.UID, started.intent.getStringExtra("clip_uid"));

		clip.clipName = "New name";
		Clip.save(app, clip);
		// The name changes in storage while the editor is out. RESULT_OK from it makes the list
		// reload and show the new name.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals("New name", name(activity, 0));
	}

	@Test
	public void longPressDeletesThatProjectAndKeepsTheOthersInOrder() {
		String photo = Media.image("photo");
		List<Clip> clips = new ArrayList<Clip>();
		for (String name : new String[] { "A", "B", "C" }) {
			clips.add(project(app, name, photo, MovieItem.MOVIEITEM_TYPE_IMAGE));
		}
		ProjectsActivity activity = launch();
		View cell = row(activity, 1).findViewById(R.id.ivItem);
		// Down, one second of looper time, then up makes a long press. It starts no activity and
		// asks for deletion instead.
		TrimActivityTest.touch(cell, MotionEvent.ACTION_DOWN, 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TrimActivityTest.touch(cell, MotionEvent.ACTION_UP, 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		confirm(null);

		assertNull(Clip.load(app, clips.get(1).UID));
		// The remaining projects keep their order, and the new-project cell moves up to row 2.
		assertEquals("A", name(activity, 0));
		assertEquals("C", name(activity, 1));
		assertNull(name(activity, 2));
	}

	@Test
	public void adBannerIsLoadedAndShown() {
		TextView adView = (TextView) launch().findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Ad", adView.getText().toString());
	}

	@Test
	public void removeAdsAnsweredUnpaidKeepsTheAdAndAnOwnedPurchaseIsRestoredAtStart() {
		ProjectsActivity activity = launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionRemoveAds));
		// Choosing remove ads without a completed purchase leaves the item unowned and the banner
		// visible.
		assertFalse(Billing.isItemPurchased(app, "remove_ads"));
		assertFalse(activity.IsAdsHidden());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

		// Once the item is recorded as owned, a fresh launch restores it at start and hides the
		// banner (GONE, empty text).
		IabHelper.recordOwnedItemForTest(app, "remove_ads");
		activity = launch();
		assertTrue(activity.IsAdsHidden());
		TextView adView = (TextView) activity.findViewById(R.id.adView);
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals("", adView.getText().toString());
	}
}
