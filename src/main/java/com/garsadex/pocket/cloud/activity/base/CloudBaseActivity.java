/*
 * Base for cloud-disk screens, adding a login flag on top of the image-cache activity. The flag is
 * true when ServerClock holds a ticket and is re-read on every create and resume, so subclasses
 * can branch on whether the app was entered with a login.
 */
package com.garsadex.pocket.cloud.activity.base;

import android.os.Bundle;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseImageCacheActivity;

/**
 * 云盘界面的基类：图片缓存（缩略图），以及是否已登录进入应用（从系统分享进入时可能还没有登录）。
 */
public class CloudBaseActivity extends BaseImageCacheActivity {

	/** 已登录进入应用（有登录票据） */
	protected boolean isLaunched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so subclass code that runs inside onCreate already sees the
		// current value.
		isLaunched = ServerClock.getTicket() != null;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Re-read on every resume, because a login can finish while the screen is in the
		// background.
		isLaunched = ServerClock.getTicket() != null;
		super.onResume();
	}

	/** 居中提示一条警告 */
	public void showWarning(int resId) {
		showCenterToastRes(resId);
	}
}
