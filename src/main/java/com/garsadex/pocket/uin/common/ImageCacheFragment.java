/*
 * Gives subclass fragments two image loaders that exist only after onCreate, since onResume and
 * onPause use both of them without a null check; from onPause until the next onResume both loaders
 * are set to pause their work.
 */
package com.garsadex.pocket.uin.common;

import android.os.Bundle;

import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;

/**
 * 带头像加载的 Fragment：联系人头像与群头像各用一个加载器，不可见时暂停加载。
 */
public class ImageCacheFragment extends BaseFragment {

	/**
	 * Null until onCreate has run, so a subclass may use either loader only after calling
	 * super.onCreate.
	 */
	protected ImageLoader contactImageLoader;
	protected ImageLoader groupImageLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contactImageLoader = new ImageLoaderBuilder(getActivity()).build();
		groupImageLoader = new ImageLoaderBuilder(getActivity()).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		contactImageLoader.setPauseWork(false);
		groupImageLoader.setPauseWork(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		contactImageLoader.setPauseWork(true);
		groupImageLoader.setPauseWork(true);
	}
}
