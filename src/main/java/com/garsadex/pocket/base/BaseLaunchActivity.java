/*
 * Base FragmentActivity that tracks destruction, can make the status bar translucent, shows one
 * reusable spinner dialog from any thread, and turns a rightward swipe from the left edge into
 * onBackPressed. dispatchTouchEvent first offers each event to onViewTouch, then to isSwipeBack.
 * isSwipeBack keeps the gesture's start in swipeStartX and swipeStartY across events. The event
 * still goes through normal dispatch before the back action runs.
 */
package com.garsadex.pocket.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.Stack;

/**
 * 所有界面的基类：记录销毁状态、统一的加载框和触摸回调
 */
public class BaseLaunchActivity extends FragmentActivity {

	/** 子类压入的界面栈，界面销毁时移出 */
	protected static final Stack<Activity> activityStack = new Stack<Activity>();

	private boolean activityDestroyed = false;

	private ProgressDialog loadingDialog;

	/**
	 * 从屏幕左边缘向右滑动返回；分步页面自己处理返回时关闭
	 */
	private boolean swipeBackEnabled = true;

	/**
	 * -1 means no edge swipe is in progress.
	 */
	private float swipeStartX = -1f;

	private float swipeStartY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityDestroyed = false;
		if (!useDefaultStatusBar()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/** 为false时内容画到透明的状态栏之下，由页面自己画状态栏的背景 */
	public boolean useDefaultStatusBar() {
		return true;
	}

	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		// Removing the activity here keeps the shared stack from holding destroyed activities.
		activityStack.remove(this);
		// Dismissal is posted to the UI thread, like every other dialog change.
		dismissLoadingDialog();
		super.onDestroy();
	}

	/** onDestroy之后为true，异步回调据此放弃更新界面 */
	public boolean isActivityDestroyed() {
		return activityDestroyed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View decor = getWindow().getDecorView();
		if (onViewTouch(decor, ev)) {
			return true;
		}
		// Swipe detection runs before normal dispatch but onBackPressed runs after it, so the view
		// hierarchy still receives the UP event.
		boolean swipeBack = swipeBackEnabled && isSwipeBack(decor, ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if (swipeBack) {
			onBackPressed();
		}
		return handled;
	}

	public void setSwipeBackEnabled(boolean enabled) {
		swipeBackEnabled = enabled;
		// Resetting the start point discards a gesture that is already under way.
		swipeStartX = -1f;
	}

	/**
	 * 按下点在左边缘，抬起时横向移动超过宽度的四分之一且以横向为主，才算一次滑动返回
	 */
	private boolean isSwipeBack(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The edge zone is 16dp in pixels, e.g. 48 px at density 3.
			float edge = 16 * getResources().getDisplayMetrics().density;
			swipeStartX = event.getX() <= edge ? event.getX() : -1f;
			swipeStartY = event.getY();
			return false;
		case MotionEvent.ACTION_UP:
			if (swipeStartX < 0) {
				return false;
			}
			float dx = event.getX() - swipeStartX;
			float dy = Math.abs(event.getY() - swipeStartY);
			swipeStartX = -1f;
			// Example: width 1080, down at x 20, up at x 400 with dy 100 gives dx 380, which is
			// over 270 and over 200, so it counts. A view of zero width never counts.
			return v.getWidth() > 0 && dx > v.getWidth() / 4f && dx > 2 * dy;
		case MotionEvent.ACTION_CANCEL:
			swipeStartX = -1f;
			return false;
		default:
			return false;
		}
	}

	/**
	 * 触摸事件先交给子类，返回true表示已处理
	 */
	protected boolean onViewTouch(View v, MotionEvent event) {
		// Returning true skips both swipe detection and normal dispatch for that event.
		return false;
	}

	/** 显示带提示文字的加载框，可在任意线程调用 */
	public void showLoading(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Checked inside the posted runnable, since the activity may finish before it
				// runs.
				if (isFinishing() || activityDestroyed) {
					return;
				}
				if (loadingDialog == null) {
					// A single dialog is created once and reused; later calls only replace its
					// message.
					loadingDialog = new ProgressDialog(BaseLaunchActivity.this);
					loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingDialog.setCanceledOnTouchOutside(false);
				}
				loadingDialog.setMessage(message);
				if (!loadingDialog.isShowing()) {
					loadingDialog.show();
				}
			}
		});
	}

	/** 显示以字符串资源为提示文字的加载框，可在任意线程调用 */
	public void showLoading(int resId) {
		showLoading(getString(resId));
	}

	/** 加载框是否正在显示 */
	public boolean isProgressShowing() {
		return loadingDialog != null && loadingDialog.isShowing();
	}

	/** 关闭加载框，可在任意线程调用 */
	public void dismissLoadingDialog() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
	}
}
