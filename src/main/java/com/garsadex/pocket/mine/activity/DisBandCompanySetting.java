/*
 * Counts down the seconds left before the company is disbanded. onCreate reads the starting count,
 * shows it and posts tick one second later. Each tick decrements the count and reposts itself
 * until the count reaches zero, when the login state is cleared and the login page opened. finish
 * always returns the remaining seconds, so the caller can keep counting from there.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 解散企业的倒计时页面：从 "extra_time" 取剩余秒数，每秒减一；
 * 离开时把剩余秒数放回 "extra_time" 返回（AdminCompanyActivity 接着计时），计时结束企业已解散，回到登录界面。
 */
public class DisBandCompanySetting extends BaseFragmentActivity implements View.OnClickListener {

	private final Handler handler = new Handler();
	private TextView countdownText;
	private int remainingTime;

	/**
	 * Reposts itself every 1000 ms while time remains, so the screen updates once a second.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			remainingTime--;
			// The test is <= rather than ==, so a start value of 0 or less also ends on the first
			// tick. A value of 1 becomes 0 here and goes straight to login.
			if (remainingTime <= 0) {
				LoginFailHandler loginFail = new LoginFailHandler();
				loginFail.clearLoginState();
				loginFail.gotoLoginPage();
				finish();
				return;
			}
			showRemaining();
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disband_company);
		TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker)
				.setCenterLabel(getString(R.string.disband_company, DomainService.getDomainType()));
		countdownText = (TextView) findViewById(R.id.disband_countdown);
		// A saved instance state takes priority over the intent, so a recreated activity does not
		// restart from the original count. A missing value reads as 0.
		remainingTime = savedInstanceState != null
				? savedInstanceState.getInt("extra_time", 0)
				: getIntent().getIntExtra("extra_time", 0);
		showRemaining();
		handler.postDelayed(tick, 1000);
	}

	private void showRemaining() {
		countdownText.setText(getString(R.string.disband_countdown, DomainService.getDomainType(), remainingTime));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}

	@Override
	public void finish() {
		// Removes the pending tick first, so no further decrement or logout runs after the
		// activity closes.
		handler.removeCallbacks(tick);
		Intent data = new Intent();
		data.putExtra("extra_time", remainingTime);
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("extra_time", remainingTime);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
}
