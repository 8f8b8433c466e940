/*
 * A base activity that builds an image loader in onCreate and pauses its work while the activity
 * is not in the foreground. It also has a helper that shows or hides title bar item 1 based on a
 * privilege check run off the UI thread. The loader exists only after onCreate, so subclasses must
 * call super.onCreate before using imageWorker.
 */
package com.garsadex.pocket.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;

public class BaseImageCacheActivity extends BaseFragmentActivity {

	protected int cacheSize;
	protected ImageLoaderBuilder cacheManager;
	protected ImageLoader imageWorker;
	protected Gson gson = new Gson();

	/**
	 * 刷新一下标题栏按钮的权限
	 * 
	 * @param privilegeType
	 * @param titleBar
	 */
	protected void updateAclStatus(final PrivilegeType privilegeType, final TitleBar titleBar) {
		if (titleBar != null) {
			new BackgroundTask<Object, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Object[] params) {
					// Any exception from the privilege check is logged and counts as no privilege,
					// which hides the item.
					Boolean flag = false;
					try {
						flag = PrivilegeChecker.hasPrivilege(privilegeType);
					} catch (Exception e) {
						AppLogger.error("exception", e);
					}
					return flag;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The check can end after the page closes, and then the title bar is left
					// untouched.
					if (isFinishing() || isActivityDestroyed()) {
						return;
					}
					if (result) {
						titleBar.showRightItem(1);
						View view = titleBar.getRightItem(1);
						if (view != null && view instanceof TextView) {
							String editTextColor = "#9D5F5F";
							((TextView) view).setTextColor(Color.parseColor(editTextColor));
						}
					} else {
						titleBar.hideRightItem(1);
					}
				}
			}.start();
		}
	}

	public ImageLoader getImageWorker() {
		return imageWorker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initImageCache();
	}

	protected void initImageCache() {
		cacheManager = new ImageLoaderBuilder(this);
		this.cacheSize = cacheManager.bestSize;
		imageWorker = cacheManager.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageWorker.setPauseWork(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageWorker.setPauseWork(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results arrive before onResume, so image work restarts here without waiting for the
		// resume.
		imageWorker.setPauseWork(false);
	}
}
