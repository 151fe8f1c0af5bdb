/*
 * Shows the user's saved movie projects in a list whose last row creates a new project, and opens
 * the editor activity for a new or tapped project. Projects come from Clip storage into the shared
 * projects list, which the adapter reads by position; every change to that list is followed by
 * notifyDataSetChanged. Returning from the editor reloads the list, because the clip may have been
 * changed there. The activity also starts analytics and ad sessions, and offers a purchase that
 * removes ads.
 */
package com.quatalia.moviemaker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.videoeditordemo.MainActivity;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tapjoy.TapjoyConnect;
import com.zentenia.ad.Banner;
import com.zentenia.billing.v3.Billing;
import com.zentenia.timeline.MovieItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Billing.OnBillingListener so the Billing instance, built with this activity as its
 * listener, can report purchases back through onItemPurchased.
 */
public class ProjectsActivity extends ActionBarActivity implements
		Billing.OnBillingListener {

	/**
	 * Used both when creating and when opening a project; onActivityResult reloads the list only
	 * for this code.
	 */
	private static final int REQUEST_CODE_EDITOR = 1;

	/**
	 * Adapter positions index straight into this list, in the order Clip.getSavedClipsUIDs
	 * returns; the adapter's last position is one past its end.
	 */
	private List<Clip> projects = new ArrayList<Clip>();
	private ProjectsAdapter projectsAdapter;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Billing billing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projects);

		try {
			// Connects to Tapjoy on a separate thread so the network call does not block onCreate;
			// any failure is only logged.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						boolean result = TapjoyConnect.requestTapjoyConnect(
								getApplicationContext(),
								getString(R.string.tapjoyAppId),
								getString(R.string.tapjoySecretKey));
						Log.d("TapJoyConnect", "connect result: " + result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		// The ImageLoader singleton must be initialised before getInstance is used to display
		// thumbnails in getView.
		initImageLoader(self());
		imageLoader = ImageLoader.getInstance();

		// Loaded before the adapter is attached, so the first layout already sees the saved
		// projects.
		loadProjects(self());

		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		decodingOptions.inSampleSize = 4;

		// resetViewBeforeLoading clears a recycled row's old thumbnail while the new one loads;
		// RGB_565 stores 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.decodingOptions(decodingOptions).cacheInMemory(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

		projectsAdapter = new ProjectsAdapter();
		ListView lvProjects = (ListView) findViewById(R.id.lvProjects);
		lvProjects.setAdapter(projectsAdapter);

		// Must exist before the remove-ads menu item or onActivityResult can forward to it.
		billing = new Billing(this, this);

		// The banner's visibility is switched to VISIBLE only in onAdLoaded, after a successful
		// load.
		if (!IsAdsHidden()) {
			final AdView adView = ((AdView) findViewById(R.id.adView));
			final AdRequest adRequest = new AdRequest.Builder().build();
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
			});
			adView.loadAd(adRequest);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so one session spans each visible period.
		FlurryAgent.onStartSession(getApplicationContext(),
				getString(R.string.flurryApiKey));

	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getApplicationContext());
	}

	/**
	 * Either condition hides ads; a package name containing "full" short-circuits, so the purchase
	 * is then never checked.
	 */
	public boolean IsAdsHidden() {
		return isFullVersion() || Billing.isItemPurchased(this, "remove_ads");
	}

	protected boolean isFullVersion() {
		return getPackageName().contains("full");
	}

	/**
	 * The priority is NORM_PRIORITY - 2, which is 3; LIFO order loads the most recently requested
	 * rows first, which after scrolling are the visible ones.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * The caller must call notifyDataSetChanged after this, as the delete dialog does.
	 */
	public void deleteProject(final String UID) {
		Clip.deleteUID(self(), UID);
		loadProjects(self());
	}

	/**
	 * The clip is saved first so its UID exists in storage before the editor receives it as
	 * "clip_uid".
	 */
	public void newProject(final String name) {
		FlurryAgent.logEvent("CreateProject");
		Clip clip = new Clip(self());
		clip.clipName = name;
		Clip.save(self(), clip);
		loadProjects(self());

		final Intent intent = new Intent(self(), MainActivity.class);
		intent.putExtra("clip_uid", clip.UID);
		startActivityForResult(intent, REQUEST_CODE_EDITOR);
	}

	/**
	 * Rebuilds from scratch; a null UID list leaves it empty, and clips that load as null are
	 * skipped, so positions count only loaded clips.
	 */
	public void loadProjects(Context context) {
		projects.clear();
		List<String> UIDs = Clip.getSavedClipsUIDs(self());
		if (UIDs != null) {
			for (int i = 0; i < UIDs.size(); ++i) {
				Clip project = Clip.load(self(), UIDs.get(i));
				Log.d("Movie", "load clip uid = " + UIDs.get(i));
				if (project != null) {
					projects.add(project);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first stops items
		// from being added twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.projects_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;
		int id = item.getItemId();

		if (id == R.id.actionNewProject) {
			showNewProjectDialog();
		} else if (id == R.id.actionRemoveAds) {
			billing.makePurchase("remove_ads");
		} else {
			rc = super.onOptionsItemSelected(item);
		}

		return rc;
	}

	/**
	 * Count is one more than the number of projects; with 3 projects getCount is 4 and position 3
	 * is the add row.
	 */
	public class ProjectsAdapter extends BaseAdapter {

		public static final int EXIST_PROJECT = 0;
		public static final int ADD_NEW_PROJECT = 1;

		@Override
		public int getCount() {
			return projects.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == projects.size()) {
				return ADD_NEW_PROJECT;
			}
			return EXIST_PROJECT;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make ListView recycle a view only into a row of the same type, so a
			// project row's convertView carries a ViewHolder tag.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			// The add row is inflated fresh every time, whatever convertView holds.
			if (getItemViewType(position) == ADD_NEW_PROJECT) {
				view = getLayoutInflater().inflate(R.layout.item_new_project,
						parent, false);
				final View ivItem = view.findViewById(R.id.ivItem);
				ivItem.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						showNewProjectDialog();
					}
				});
				return view;
			}

			ViewHolder holder;

			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_project,
						parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.tvProjectName = (TextView) view
						.findViewById(R.id.tvProjectName);
				holder.tvProjectDuration = (TextView) view
						.findViewById(R.id.tvProjectDuration);
				holder.ivItem = (ImageView) view.findViewById(R.id.ivItem);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.tvProjectName.setText(projects.get(position).clipName);
			holder.tvProjectDuration.setText(msToString(projects
					.get(position).getClipDuration(), false));
			// The thumbnail comes from the clip's first item: an image is shown from its file,
			// otherwise a preview named "preview" + UID + ".jpg" in the app folder is used.
			if (projects.get(position).items.size() != 0) {
				MovieItem item = projects.get(position).items.get(0);
				if (item.getType() == MovieItem.MOVIEITEM_TYPE_IMAGE) {
					imageLoader.displayImage("file://" + item.getPath(),
							holder.imageView, options);
				} else {
					String resultDir = Utils.getFolderPath(getString(R.string.app_name));

					final String previewPath = resultDir + "/preview"
							+ projects.get(position).UID + ".jpg";
					final File file = new File(previewPath);
					// The preview is generated once by FFMpegDecoder and shown in onFinish; later
					// calls reuse the file.
					if (!file.exists()) {
						final ViewHolder thumbHolder = holder;

						FFMpegDecoder.createThumbnail(
								getApplicationContext(),
								projects.get(position),
								resultDir,
								new FFMpegDecoder.OnConvert() {

									@Override
									public void onFinish() {
										imageLoader.displayImage("file://"
												+ previewPath,
												thumbHolder.imageView, options);
									}
								});
					} else {
						imageLoader.displayImage("file://" + previewPath,
								holder.imageView, options);
					}

				}
			} else {
				// Clears the image so a recycled row does not keep the previous project's
				// thumbnail.
				holder.imageView.setImageBitmap(null);
			}

			// Listeners are rebound on every call because a recycled row may now stand at a
			// different position.
			holder.ivItem.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					FlurryAgent.logEvent("OpenProject");
					Clip clip = projects.get(position);
					Intent intent = new Intent(self(), MainActivity.class);
					intent.putExtra("clip_uid", clip.UID);
					startActivityForResult(intent, REQUEST_CODE_EDITOR);
				}
			});

			holder.ivItem.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					showDeleteProjectDialog(position);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});

			return view;
		}

		class ViewHolder {
			ImageView imageView;
			TextView tvProjectName;
			TextView tvProjectDuration;
			ImageView ivItem;
		}

	}

	/**
	 * Gives anonymous inner classes the activity as a Context, where this would mean the inner
	 * object.
	 */
	public Context self() {
		return this;
	}

	/**
	 * Pads to two digits: 7 gives "07", 12 gives "12".
	 */
	private String setLeadingZero(int time) {
		return (time < 10)?("0" + time) : ("" + time);
	}

	/**
	 * Pads to three digits: 5 gives "005", 42 gives "042".
	 */
	private String setLeadingZero3(int time) {
		return (time < 10) ? ("00" + time) : ((time < 100) ? ("0" + time) : ""
				+ time);
	}

	private String msToString(int ms, boolean mls) {
		String res;

		int ml = ms % 1000;
		ms /= 1000;
		int s = ms % 60;
		ms /= 60;
		int m = ms % 60;
		int h = ms / 60;

		res = setLeadingZero(h) + "." + setLeadingZero(m) + "."
				+ setLeadingZero(s);
		if (mls) {
			res += "." + setLeadingZero3(ml);
		}

		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Purchase flow results arrive here under their own request code, so they are passed to
		// billing before the editor check.
		super.onActivityResult(requestCode, resultCode, intent);
		if (billing != null) {
			billing.checkActivityResult(requestCode, resultCode, intent);
		}

		if (requestCode == REQUEST_CODE_EDITOR) {
			loadProjects(getApplicationContext());
			projectsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The typed name is used as is, even when empty; the negative button and cancelling do
	 * nothing.
	 */
	public void showNewProjectDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(self());
		ad.setTitle("New project");

		View dlgLayout = getLayoutInflater().inflate(R.layout.dlg_new_project,
				null, false);
		final EditText edNewProjectName = (EditText) dlgLayout
				.findViewById(R.id.edNewProjectName);

		ad.setView(dlgLayout);

		ad.setCancelable(true);

		ad.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

		ad.setPositiveButton("\u0413\u043e\u0442\u043e\u0432\u043e",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						// newProject also launches the editor, after the list has been reloaded.
						newProject(edNewProjectName.getText().toString());
						projectsAdapter.notifyDataSetChanged();
					}
				});

		AlertDialog alert = ad.create();

		alert.show();
	}

	/**
	 * The position is captured when the dialog is built and resolved against projects only when
	 * deletion is confirmed.
	 */
	public void showDeleteProjectDialog(final int position) {
		AlertDialog.Builder ad = new AlertDialog.Builder(self());
		ad.setTitle("Delete project");

		ad.setCancelable(true);

		ad.setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

		ad.setPositiveButton("\u0423\u0434\u0430\u043b\u0438\u0442\u044c",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						// Logs the position and every current UID before deleting.
						Log.d("Movie", "position = " + position);
						for (int i = 0; i < projects.size(); ++i) {
							Log.d("Movie", "project uid (" + i + ") = " + projects.get(i).UID);
						}
						deleteProject(projects.get(position).UID);
						projectsAdapter.notifyDataSetChanged();
					}
				});

		AlertDialog alert = ad.create();

		alert.show();
	}

	@Override
	public void onItemPurchased(String item, boolean isItemNameInList) {
		Banner.loadBanner(this, 1,
				getString(R.string.adUnitIdInterstitial), false);
	}

	@Override
	public void onRestoreFinished() {
	}
}
