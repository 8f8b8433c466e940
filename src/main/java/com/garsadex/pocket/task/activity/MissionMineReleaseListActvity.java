package com.garsadex.pocket.task.activity;

import com.garsadex.natgas.R;

/**
 * 我发布的任务：与我的任务同一个列表，按“我创建的”筛选。
 */
public class MissionMineReleaseListActvity extends MissionMainListActvity {

	@Override
	protected int getFilterType() {
		return 1;
	}

	@Override
	protected int getTitleRes() {
		return R.string.mission_my_release;
	}
}
