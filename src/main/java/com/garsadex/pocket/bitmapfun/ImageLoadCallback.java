package com.garsadex.pocket.bitmapfun;

import android.graphics.Bitmap;

/**
 * Told the outcome of ImageLoader.loadImage: setImage(false) when no picture could be had,
 * onBitmapLoaded with the decoded picture.
 */
public abstract class ImageLoadCallback {

	public abstract void setImage(boolean success);

	public void onBitmapLoaded(Bitmap bitmap) {
	}
}
