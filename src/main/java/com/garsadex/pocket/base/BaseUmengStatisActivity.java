/*
 * Reports a page start to PageStats on each resume and a page end on each pause, under the name
 * from getPageName. A null or empty name skips both calls.
 */
package com.garsadex.pocket.base;

import android.text.TextUtils;

import com.stats.page.PageStats;

/**
 * 统计页面访问的界面基类：子类用getPageName给出页面名，返回空则不统计
 */
public class BaseUmengStatisActivity extends BaseImageCacheActivity {

	public String getPageName() {
		return null;
	}

	/** 页面标题文字，由子类给出 */
	public String getTitleText() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		String page = getPageName();
		if (!TextUtils.isEmpty(page)) {
			PageStats.onPageStart(page);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		String page = getPageName();
		if (!TextUtils.isEmpty(page)) {
			PageStats.onPageEnd(page);
		}
	}
}
