/*
 * Contract for an encoder that is started, cancelled and observed.
 */
package com.quatalia.moviemaker;

public interface IEncoder {

	public abstract void startEncoding();

	public abstract void cancelEncoding(boolean gifMovie);

	public abstract void setOnEncoding(OnEncoding onEncoding);

}
