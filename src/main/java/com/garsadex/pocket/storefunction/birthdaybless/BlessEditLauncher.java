/*
 * Starts the birthday blessing screens: open shows the settings list, and launch opens the editor
 * for one text and expects a result back.
 */
package com.garsadex.pocket.storefunction.birthdaybless;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.storefunction.birthdaybless.activity.BirthdayBlessSettingActivity;
import com.garsadex.pocket.storefunction.birthdaybless.activity.BlessEditActivity;

/**
 * 打开生日祝福的界面
 */
public class BlessEditLauncher {

	/** 编辑祝福语的请求码 */
	public static final int REQUEST_EDIT_BLESS = 4101;

	/**
	 * 打开生日祝福设置（祝福语列表）
	 */
	public static void open(Activity activity) {
		activity.startActivity(new Intent(activity, BirthdayBlessSettingActivity.class));
	}

	/**
	 * 编辑一条祝福语：id 为其在列表中的位置，小于 0 时为新增；结果回到 activity 的 onActivityResult
	 */
	public static void launch(Activity activity, int id, String content) {
		Intent intent = new Intent(activity, BlessEditActivity.class);
		// The extras are stored under the plain keys id and content.
		intent.putExtra("id", id);
		intent.putExtra("content", content);
		// Callers should check for REQUEST_EDIT_BLESS in onActivityResult to tell this result
		// apart from others.
		activity.startActivityForResult(intent, REQUEST_EDIT_BLESS);
	}
}
