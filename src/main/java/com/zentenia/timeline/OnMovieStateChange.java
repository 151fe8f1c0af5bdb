/*
 * MovieItem calls OnPrepareSound once its background sound decoding finishes.
 */
package com.zentenia.timeline;

public interface OnMovieStateChange {
	void OnPrepareSound();
}
