/*
 * Stand-in for FFmpegAndroid's LoadBinaryResponseHandler.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
	public void onFailure() {}
}
