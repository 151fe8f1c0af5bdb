/*
 * Checks under Robolectric that the launcher intent resolves to ProjectsActivity, and that the
 * activity, once set up, lists one project row holding an image view and fills its options menu
 * with New project and Remove ads.
 */
package com.quatalia.moviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ProjectsLaunchTest {

	@Test
	public void launcherOpensProjectsWithListAndMenu() {
		// setPackage limits resolution to this app, so only its own launcher activity can match.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.quatalia.moviemaker");
		assertEquals(ProjectsActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

		ProjectsActivity activity = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.lvProjects);
		// populateItems makes the shadow build the adapter's rows as children, so getChildAt(0)
		// has a row to search.
		Shadows.shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		assertNotNull(list.getChildAt(0).findViewById(R.id.ivItem));

		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals("New project", menu.findItem(R.id.actionNewProject).getTitle().toString());
		assertEquals("Remove ads", menu.findItem(R.id.actionRemoveAds).getTitle().toString());
	}
}
