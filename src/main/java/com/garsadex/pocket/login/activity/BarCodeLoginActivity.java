package com.garsadex.pocket.login.activity;

import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseLaunchActivity;

/**
 * 扫码登录电脑版（管理后台或中控）的扫描界面。扫描要用到摄像头，这里只显示取景提示
 */
public class BarCodeLoginActivity extends BaseLaunchActivity {

	/** 打开扫描界面的方式，由extra "type"传入 */
	public static enum LoginType {
		NORMAL
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bar_code_login);
	}
}
