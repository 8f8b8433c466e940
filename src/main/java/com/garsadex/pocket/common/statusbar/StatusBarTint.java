/*
 * Reads the status bar height once per instance from the platform's own dimension resource. It
 * also reports whether the API level is 19 or later, which is needed for a translucent status bar.
 */
package com.garsadex.pocket.common.statusbar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;

/**
 * 沉浸式状态栏：是否支持透明状态栏，以及状态栏的高度（标题栏据此留出占位）
 */
public class StatusBarTint {

	private final Config config;

	public StatusBarTint(Activity activity) {
		config = new Config(activity.getResources());
	}

	/** 4.4起才能把状态栏设为透明 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public Config getConfig() {
		return config;
	}

	public static class Config {

		private final int statusBarHeight;

		Config(Resources res) {
			// Looks up android's status_bar_height dimen by name. If the resource is missing, the
			// height is 0 and layouts reserve no space.
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		public int getStatusBarHeight() {
			return statusBarHeight;
		}
	}
}
