/*
 * Builds the statistics page name for order screens from a title and a subtitle, which both
 * default to null so subclasses override only the parts they have.
 */
package com.garsadex.pocket.store.activity.order;

import com.garsadex.pocket.base.BaseUmengStatisActivity;

/**
 * 下单界面的基类：统计的页面名由页面标题与副标题组成（都为空时不统计）
 */
public abstract class BaseOrderActivity extends BaseUmengStatisActivity {

	public String getPageTitle() {
		return null;
	}

	public String getPageSubtitle() {
		return null;
	}

	@Override
	public String getPageName() {
		String title = getPageTitle();
		String subtitle = getPageSubtitle();
		// Example: title "A" and subtitle "B" give "A-B"; a null title returns the subtitle as is,
		// so both null gives null; a null subtitle gives just "A".
		if (title == null) {
			return subtitle;
		}
		return subtitle == null ? title : title + "-" + subtitle;
	}
}
