/*
 * Routes the app start. It records SPLASH_DONE_TAG under last_splash_tag in the preferences, then
 * opens VerifyActivity when a ticket is saved and LoginActivity otherwise. The splash screen
 * finishes right away, so Back does not return to it.
 */
package com.garsadex.pocket.login.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseLaunchActivity;

/**
 * 启动页：有保存的登录票据时先去校验票据，否则进入登录界面
 */
public class SplashActivity extends BaseLaunchActivity {

	/** 启动页流程走完后写入的标记值，推送点击据此判断是否需要先经过启动页 */
	public static final int SPLASH_DONE_TAG = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Written before routing, so the tag is set whichever screen comes next.
		MoaApplication.getInstance().getPreferences().saveInt("last_splash_tag", SPLASH_DONE_TAG);

		Intent next;
		// Only a null ticket counts as logged out here. VerifyActivity does its own null check
		// again.
		if (ServerClock.getTicket() != null) {
			next = new Intent(this, VerifyActivity.class);
			next.putExtra("ifVerify", false);
		} else {
			next = new Intent(this, LoginActivity.class);
		}
		startActivity(next);
		finish();
	}
}
