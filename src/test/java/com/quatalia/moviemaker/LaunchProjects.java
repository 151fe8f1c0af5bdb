/*
 * Starts the app as a launcher would. It resolves the package's MAIN/LAUNCHER activity, builds it
 * with Robolectric and lets the looper run for 2 s. It then prints the title, each attached row of
 * lvProjects and the option menu titles, and draws the decor view into a PNG. It makes no
 * assertions, only prints and saves.
 */
package com.quatalia.moviemaker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the launcher's activity as the phone's launcher would, prints what the screen
 * shows and saves a picture of it as target/screens/projects.png. Run only by name (-Dtest=).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchProjects {

	@Test
	public void start() throws Exception {
		Media.install();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The manifest decides the activity: its class name is set on the intent and loaded by
		// reflection.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		Media.waitFor(() -> false, 2);

		System.out.println("Title: " + activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.lvProjects);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		}
		RoboMenu menu = new RoboMenu(activity);
		// Only onPrepareOptionsMenu is called on a fresh RoboMenu, so the titles printed are just
		// what that method adds.
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File out = new File("target/screens/projects.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screen saved as " + out.getAbsolutePath());
	}

	private static String texts(View view) {
		// Walks the view tree depth first and joins every TextView's text with a trailing space. A
		// row that holds no TextView prints as "(new project cell)".
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		StringBuilder texts = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts.append(texts(group.getChildAt(i)));
		}
		return texts.length() == 0 ? "(new project cell)" : texts.toString().trim();
	}
}
