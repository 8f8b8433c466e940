/*
 * Base activity for chat pages. It builds the image loader shared by the chat's controller and
 * adapter, and wraps a single reusable loading dialog. On every resume it restarts loader 0, a
 * recent-mode MessageTaskLoader. The subclass's onLoadFinished uses that result to total the
 * unread counts of other conversations into messageCount, and refreshUnreadCount then displays it.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ChatAdapter;
import com.garsadex.pocket.IM.activity.message.MessageTaskLoader;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.statusbar.StatusBarTint;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 聊天页面基类：聊天图片loader、加载提示、未读数、标题栏沉浸配置。
 */
public abstract class AbsChatActivity extends BaseFragmentActivity
		implements LoaderManager.LoaderCallbacks<Object>, TitleBar.TitleHost {

	/** 聊天内容（头像、图片消息）共用的图片loader，交给controller和adapter */
	protected ImageLoader chatHelper;

	/** 消息内容（图片、名片等JSON）的解析 */
	protected Gson gson = new Gson();

	/** 其他会话的未读消息数，由subclass在onLoadFinished中累计 */
	protected int messageCount;

	private LoadingDialog loadingDialog;

	private StatusBarTint titleBarConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatHelper = new ImageLoaderBuilder(this).build();
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still showing, so it is not left attached to a window that is going
		// away.
		hideLoadingDialog();
		super.onDestroy();
	}

	public abstract Contact getChatContact();

	public abstract Group getChatGroup();

	public abstract ChatAdapter<?> getChatAdapter();

	public abstract MoaChatActivity.ChatMode getChatMode();

	public abstract void onChatModeChanged(MoaChatActivity.ChatMode chatMode);

	public abstract void setEditButtonsEnabled(boolean enable);

	public abstract void setUnreadCount(int num);

	/** 把累计好的未读数显示到返回按钮上 */
	public void refreshUnreadCount() {
		setUnreadCount(messageCount);
	}

	public void showLoading(int resId) {
		showLoading(getString(resId));
	}

	public void showLoading(String message) {
		// Nothing is shown once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		// A visible dialog only has its text replaced, so repeated calls keep a single dialog.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.updateMessage(message);
			return;
		}
		loadingDialog = LoadingDialog.showLoading(this, message);
	}

	/**
	 * 数据到达后调用：结束showLoading打开的等待框，列表本身即为加载结果的指示。
	 */
	public void showLoadingIndicator() {
		hideLoadingDialog();
	}

	private void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		// The reference is always cleared, so the next showLoading creates a fresh dialog.
		loadingDialog = null;
	}

	/**
	 * 选择页带回结果时（from_activity为本页）才处理新的intent。
	 */
	public boolean shouldHandleNewIntent(String fromActivity) {
		// A null sender is accepted. Otherwise the name must match this runtime class, either full
		// or simple, so a subclass matches only its own name.
		return fromActivity == null || getClass().getName().equals(fromActivity)
				|| getClass().getSimpleName().equals(fromActivity);
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}

	@Override
	public StatusBarTint getTitleBarConfig() {
		// Created lazily on first request; it stays null where tinting is unsupported.
		if (titleBarConfig == null && StatusBarTint.isSupported()) {
			titleBarConfig = new StatusBarTint(this);
		}
		return titleBarConfig;
	}

	/** 每次回到页面时重新统计其他会话的未读数（loader 0 → subclass的onLoadFinished） */
	@Override
	protected void onResume() {
		super.onResume();
		// restartLoader, not initLoader, so the count is recomputed on each resume instead of
		// reusing the last result.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new MessageTaskLoader(this, MessageTaskLoader.MODE_RECENT);
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}
}
