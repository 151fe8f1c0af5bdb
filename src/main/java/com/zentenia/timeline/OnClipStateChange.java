/*
 * Callback interface declaring one no-argument method, OnPrepareSound.
 */
package com.zentenia.timeline;

public interface OnClipStateChange {
	void OnPrepareSound();
}
