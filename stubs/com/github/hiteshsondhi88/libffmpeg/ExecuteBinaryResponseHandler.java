/*
 * Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler: the callbacks of one ffmpeg run.
 */
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {
	public void onStart() {}

	public void onProgress(String message) {}

	public void onSuccess(String message) {}

	public void onFailure(String message) {}

	public void onFinish() {}
}
