/*
 * Stand-in for the maker's interstitial banner library: shows no ad.
 */
package com.zentenia.ad;

import android.app.Activity;
import android.util.Log;

public class Banner {
	public static void loadBanner(Activity activity, int type, String adUnitId, boolean show) {
		Log.d("Banner", "no ad shown here");
	}
}
