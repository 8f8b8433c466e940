/*
 * Base for background work tied to an activity, whose results are delivered to the UI thread only
 * while the activity is not finishing.
 */
package com.garsadex.pocket.base;

import android.app.Activity;

/**
 * 依附于界面的后台任务：结果通过post回到界面线程，界面已关闭时丢弃
 */
public class BaseActivityTask {

	protected final Activity activity;

	public BaseActivityTask(Activity activity) {
		this.activity = activity;
	}

	/** 在界面线程执行；界面已关闭时不执行 */
	protected void post(final Runnable runnable) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Finishing is checked again on the UI thread, because the activity can start
				// finishing between posting and running.
				if (!activity.isFinishing()) {
					runnable.run();
				}
			}
		});
	}
}
