package com.garsadex.pocket.bitmapfun;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garsadex.natgas.R;

/**
 * The default pictures shown while a picture loads, decoded once and shared by every loader.
 */
public class DefaultImageProvider {

	private static final DefaultImageProvider INSTANCE = new DefaultImageProvider();

	private Bitmap loadingBitmap;

	public static DefaultImageProvider getInstance() {
		return INSTANCE;
	}

	/** The contact picture shown while a head picture loads. */
	public synchronized Bitmap getLoadingBitmap(Resources res) {
		if (loadingBitmap == null || loadingBitmap.isRecycled()) {
			loadingBitmap = BitmapFactory.decodeResource(res, R.drawable.default_avatar);
		}
		return loadingBitmap;
	}
}
