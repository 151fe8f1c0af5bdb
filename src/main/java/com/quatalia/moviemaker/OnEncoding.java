/*
 * Callbacks an encoder reports: frames added, MP4 creation, start, progress, finish.
 */
package com.quatalia.moviemaker;

public interface OnEncoding {
	
	public void onAddFrame(int index);
	
	public void onCreateMP4();
	
	public void onFinish(String path);
	
	public void onStart(String path);
	
	public void onProgress(int p);
}
