/*
 * A base fragment that builds its view through overridable hooks, registers a broadcast receiver
 * while started, and shows toasts and a loading dialog. onCreate reads getAction() once into
 * action. onStart and onStop register and unregister the receiver from getReceiver() only when
 * that action is non-empty. The progress methods post to the UI thread and share the
 * progressDialog field, which the update and dismiss methods read.
 */
package com.garsadex.pocket.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.utils.KeyboardUtils;

public abstract class BaseFragment extends Fragment {
	/**
	 * Set on each registration from getReceiver(). unregisterActionReceiver uses this stored
	 * reference, not a fresh getReceiver() call.
	 */
	protected BroadcastReceiver receiver;
	protected String action;
	private LoadingDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment instance, so a subclass's getAction() must not depend on views or
		// data set up later. A null or empty value turns receiver registration off.
		action = getAction();
	}

	/**
	 * 子类给出 createContentView 时，依次调用 initViews、restoreState（仅在恢复时）和 initData。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The default createContentView returns null, and then no hook runs and the fragment has
		// no view.
		View contentView = createContentView(inflater, savedInstanceState != null);
		if (contentView != null) {
			initViews(contentView);
			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
			}
			initData();
		}
		return contentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 视图已销毁（如在返回栈中）时没有可保存的界面状态
		if (getView() != null) {
			saveState(outState);
		}
	}

	/** 页面内容视图；restored 表示从保存的状态重建 */
	protected View createContentView(LayoutInflater layoutInflater, boolean restored) {
		return null;
	}

	/** 查找并设置内容视图中的控件 */
	protected void initViews(View contentView) {
	}

	/** 控件就绪后填充数据 */
	protected void initData() {
	}

	/** 保存界面状态 */
	protected void saveState(Bundle outState) {
	}

	/** 从 saveState 保存的状态恢复，在 initData 之前调用 */
	protected void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!TextUtils.isEmpty(action))
			registerActionReceiver(action);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!TextUtils.isEmpty(action))
			unregisterActionReceiver();
	}

	/**
	 * Unlike the activity's toast methods this is not posted to the UI thread. It needs an
	 * attached fragment because it passes getActivity().
	 */
	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	public void showToastRes(int resId) {
		showToast(getResources().getString(resId));
	}

	public void showCenterToast(String message) {
		KeyboardUtils.hideKeyboard(getActivity());
		CustomToast toast = CustomToast.makeText(getActivity(), message);
		int gravity = Gravity.CENTER;
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public void showCenterToastRes(int resId) {
		KeyboardUtils.hideKeyboard(getActivity());
		CustomToast toast = CustomToast.makeText(getActivity(), resId);
		int gravity = Gravity.CENTER;
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public boolean isTextEmpty(String string) {
		return TextUtils.isEmpty(string);
	}

	/**
	 * Skipped when detached or finishing. The dialog is created later on the UI thread, so
	 * progressDialog still holds the old value right after this returns. Each call replaces the
	 * reference, so dismissProgress closes only the newest dialog.
	 */
	protected void showProgress(final String message) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = LoadingDialog.showLoading(BaseFragment.this.getActivity(), message);
			}
		});
	}

	protected void showProgressRes(final int resId) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = LoadingDialog.showLoading(BaseFragment.this.getActivity(), resId);
			}
		});
	}

	protected void showLoadingProgress(final String message) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				progressDialog = LoadingDialog.showLoading(BaseFragment.this.getActivity(), message);
			}
		});
	}

	protected void dismissProgress() {
		// Reads progressDialog on the calling thread without posting, so a show that is posted but
		// has not yet run leaves nothing to dismiss.
		if(getActivity() == null)return;
		
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	protected void updateProgressRes(final int resId) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// This is a no-op until a show call has run. Both are posted to the same UI queue,
				// so an update issued after a show from one thread runs after it.
				if (progressDialog != null)
					progressDialog.updateMessage(getString(resId));
			}
		});
	}

	protected void updateProgress(final String message) {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.updateMessage(message);
			}
		});
	}

	public String getAction() {
		return null;
	}

	public BroadcastReceiver getReceiver() {
		return null;
	}

	protected void registerActionReceiver(String action) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		// If getReceiver() returns null the field becomes null too, so the matching unregister
		// does nothing.
		receiver = getReceiver();
		if (receiver != null) {
			getActivity().registerReceiver(receiver, intentFilter);
		}
	}

	protected void unregisterActionReceiver() {
		if (getActivity() != null) {
			try {
				if (receiver != null) {
					// Android throws IllegalArgumentException for a receiver that is not
					// registered; the catch prints it and carries on.
					getActivity().unregisterReceiver(receiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
