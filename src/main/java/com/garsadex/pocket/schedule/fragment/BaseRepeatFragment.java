package com.garsadex.pocket.schedule.fragment;

import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.schedule.pojo.Schedule;

/**
 * 日程重复设置片段的公共部分：页面通过它判断是否有弹框、回填截止时间、把重复设置写进日程。
 */
public abstract class BaseRepeatFragment extends BaseFragment {

	/** 是否有本片段的选择框正在显示 */
	public abstract boolean isDialogShowing();

	/** 重复截止时间选定：selectedValue 为 null 表示一直重复 */
	public abstract void onEndTimeSelected(Long selectedValue, String showString);

	/** 把当前的重复类型、频率、日期和截止时间写进日程 */
	public abstract void fillSchedule(Schedule schedule);
}
