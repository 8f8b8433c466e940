/*
 * Host contract: supplies the remind time and hears when fragment views are ready.
 */
package com.garsadex.pocket.schedule.fragment;

/**
 * 承载重复设置片段的页面：提供当前选定的提醒时间（重复截止日期的起点），未选时为 null；
 * 片段的视图建好后收到 onRepeatFragmentReady。
 */
public interface RepeatHost {

	Object getRemindTime();

	void onRepeatFragmentReady();
}
