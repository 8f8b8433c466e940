/*
 * Opens the tab main screen with a tab index and an optional source string. MoaFragmentTabActivity
 * reads both extras, and its onNewIntent switches tabs when an existing instance is reused.
 */
package com.garsadex.pocket.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;

/**
 * 打开主界面（tab页），可指定显示的tab和来源
 */
public class MainIntentManager {

	/** 要显示的tab序号，按MainTabListener.Tab的顺序 */
	public static final String EXTRA_TAB_INDEX = "tab_index";
	/** 打开主界面的来源 */
	public static final String EXTRA_FROM = "from";

	/**
	 * 已有的主界面会被复用并切换到指定tab；从非Activity的上下文打开时新建任务栈
	 */
	public void startMainActivity(Context context, int tabIndex, String from) {
		Intent intent = new Intent(context, MoaFragmentTabActivity.class);
		intent.putExtra(EXTRA_TAB_INDEX, tabIndex);
		// A null source leaves the extra out entirely instead of storing null.
		if (from != null) {
			intent.putExtra(EXTRA_FROM, from);
		}
		// With both flags an existing main screen is kept and receives the Intent in onNewIntent
		// instead of being recreated.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
