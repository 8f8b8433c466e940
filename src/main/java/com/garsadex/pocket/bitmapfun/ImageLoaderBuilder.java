package com.garsadex.pocket.bitmapfun;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Makes an ImageLoader for a screen: for small pictures (avatars, thumbnails) by default, for
 * large ones when asked. A loader bound to an activity pauses while that activity is paused.
 */
public class ImageLoaderBuilder {

	/** The memory the picture cache may take, in bytes. */
	public final int bestSize;

	private final boolean large;
	private Activity activity;

	public ImageLoaderBuilder(Context context) {
		this(context, false);
	}

	public ImageLoaderBuilder(Context context, boolean large) {
		this.large = large;
		this.bestSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
	}

	public ImageLoaderBuilder bindActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public ImageLoader build() {
		final ImageLoader loader = new ImageLoader(large);
		if (activity != null) {
			final Activity bound = activity;
			bound.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityResumed(Activity a) {
					if (a == bound) {
						loader.setPauseWork(false);
					}
				}

				@Override
				public void onActivityPaused(Activity a) {
					if (a == bound) {
						loader.setPauseWork(true);
					}
				}

				@Override
				public void onActivityDestroyed(Activity a) {
					if (a == bound) {
						loader.setPauseWork(false);
						a.getApplication().unregisterActivityLifecycleCallbacks(this);
					}
				}

				@Override
				public void onActivityCreated(Activity a, Bundle b) {
				}

				@Override
				public void onActivityStarted(Activity a) {
				}

				@Override
				public void onActivityStopped(Activity a) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity a, Bundle b) {
				}
			});
		}
		return loader;
	}
}
