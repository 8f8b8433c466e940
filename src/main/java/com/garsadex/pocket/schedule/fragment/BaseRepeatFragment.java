/*
 * Shared base for repeat-setting fragments: it records when its view has been created and, if the
 * hosting activity implements RepeatHost, tells the host so. Subclasses supply dialog state,
 * end-time handling, writing into a Schedule and change detection.
 */
package com.garsadex.pocket.schedule.fragment;

import android.os.Bundle;
import android.view.View;

import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.schedule.pojo.Schedule;

/**
 * 日程重复设置片段的公共部分：页面通过它判断是否有弹框、回填截止时间、把重复设置写进日程，
 * 并在视图建好后（isViewReady）才往里填数据。
 */
public abstract class BaseRepeatFragment extends BaseFragment {

	private boolean viewReady;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Set before the host is notified, so a host that checks isViewReady from its callback
		// already sees true.
		viewReady = true;
		if (getActivity() instanceof RepeatHost) {
			((RepeatHost) getActivity()).onRepeatFragmentReady();
		}
	}

	public boolean isViewReady() {
		return viewReady;
	}

	/** 是否有本片段的选择框正在显示 */
	public abstract boolean isDialogShowing();

	/** 重复截止时间选定：selectedValue 为 null 表示一直重复 */
	public abstract void onEndTimeSelected(Long selectedValue, String showString);

	/** 把当前的重复类型、频率、日期和截止时间写进日程 */
	public abstract void fillSchedule(Schedule schedule);

	/** 与记下的原始设置相比是否改过 */
	public abstract boolean isRepeatChanged();
}
