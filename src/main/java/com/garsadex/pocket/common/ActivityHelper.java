/*
 * ActivityHelper runs a screen's setup hooks in a fixed order from its constructor, which is why
 * subclasses override hooks instead of adding setup code after construction. If shouldFinish is
 * set by readIntent or initViews, the activity is finished and no later hook runs. Lifecycle
 * forwarding starts only after bindEvents, and it stops when the watched activity is destroyed.
 * The static helpers add the origin-screen extra and the enter and exit animations.
 */
package com.garsadex.pocket.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 界面代理：创建时按顺序调用 readIntent、initViews、restoreState、initData、loadData、showData、
 * initListeners、bindEvents 和 onActivityCreated（都可按需覆盖），之后把所代理界面的 resume/destroy 转给
 * onActivityResumed/onActivityDestroyed（界面销毁后不再接收）。
 */
public class ActivityHelper {

	protected final Activity activity;

	/** 设为 true(如 initViews 发现没有可显示的数据)时关闭界面, 后面的步骤不再执行 */
	protected boolean shouldFinish;

	/**
	 * Application-level callbacks see every activity, so each method checks the activity against
	 * the one this helper watches.
	 */
	private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity a, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity a) {
		}

		@Override
		public void onActivityResumed(Activity a) {
			if (a == activity) {
				ActivityHelper.this.onActivityResumed(a);
			}
		}

		@Override
		public void onActivityPaused(Activity a) {
		}

		@Override
		public void onActivityStopped(Activity a) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity a) {
			if (a == activity) {
				// The callback unregisters itself on destroy so the application does not keep a
				// reference to the helper or its activity.
				a.getApplication().unregisterActivityLifecycleCallbacks(this);
				ActivityHelper.this.onActivityDestroyed(a);
			}
		}
	};

	public ActivityHelper(Activity activity) {
		this.activity = activity;
		readIntent(activity.getIntent());
		initViews();
		// Only initViews and readIntent run before this check, so setting shouldFinish in a later
		// hook does not stop the rest.
		if (shouldFinish) {
			activity.finish();
			return;
		}
		restoreState(activity);
		initData();
		loadData(activity);
		showData(activity);
		initListeners();
		bindEvents(activity);
		// Registration comes after every setup hook, so a resume that happens during construction
		// is not forwarded.
		activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
		onActivityCreated(activity);
	}

	public void readIntent(Intent intent) {
	}

	public void initViews() {
	}

	public void restoreState(Activity activity) {
	}

	public void initData() {
	}

	public void loadData(Activity activity) {
	}

	public void showData(Activity activity) {
	}

	public void initListeners() {
	}

	public void bindEvents(Activity activity) {
	}

	public void onActivityCreated(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * 打开下一界面之前：记下从哪个界面打开（"extra_from_activity"），目标界面（BaseActivity）据此返回
	 */
	public static void prepareIntent(Activity activity, Intent intent) {
		// The extra holds the Class object of the opening activity.
		intent.putExtra("extra_from_activity", activity.getClass());
	}

	/**
	 * 界面打开时的进入动画。
	 */
	public static void onActivityCreate(Activity activity) {
		AndroidUtils.applyEnterAnimation(activity);
	}

	/**
	 * 界面关闭时的退出动画。
	 */
	public static void onActivityFinish(Activity activity) {
		AndroidUtils.applyExitAnimation(activity);
	}
}
