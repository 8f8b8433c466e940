package com.garsadex.pocket.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * 所有界面的基类：记录销毁状态、统一的加载框和触摸回调
 */
public class BaseLaunchActivity extends FragmentActivity {

	private boolean activityDestroyed = false;

	private ProgressDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityDestroyed = false;
	}

	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		dismissLoadingDialog();
		super.onDestroy();
	}

	/** onDestroy之后为true，异步回调据此放弃更新界面 */
	public boolean isActivityDestroyed() {
		return activityDestroyed;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (onViewTouch(getWindow().getDecorView(), ev)) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 触摸事件先交给子类，返回true表示已处理
	 */
	protected boolean onViewTouch(View v, MotionEvent event) {
		return false;
	}

	/** 显示带提示文字的加载框，可在任意线程调用 */
	public void showLoading(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing() || activityDestroyed) {
					return;
				}
				if (loadingDialog == null) {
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
