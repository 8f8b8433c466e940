/*
 * A fragment base that builds its image loader in onCreate from the host activity, pauses it in
 * onPause and resumes it in onResume.
 */
package com.garsadex.pocket.base;

import android.os.Bundle;

import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;

public class BaseImageCacheFragment extends BaseFragment {

	protected int cacheSize;
	protected ImageLoaderBuilder cacheManager;
	protected ImageLoader imageWorker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageCache();
	}

	public void initImageCache() {
		// getActivity() is already set when onCreate runs, since the fragment is attached first.
		cacheManager = new ImageLoaderBuilder(getActivity());
		this.cacheSize = cacheManager.bestSize;
		imageWorker = cacheManager.build();
	}

	@Override
	public void onResume() {
		super.onResume();
		imageWorker.setPauseWork(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		imageWorker.setPauseWork(true);
	}

}
