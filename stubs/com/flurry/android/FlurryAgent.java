/*
 * Stand-in for the Flurry analytics agent: logs each call, sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "end session");
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	/**
	 * The Throwable is ignored here, though Flurry's onError reports it.
	 */
	public static void onError(String errorId, String message, Throwable error) {
		Log.d(TAG, "error " + errorId + ": " + message);
	}
}
