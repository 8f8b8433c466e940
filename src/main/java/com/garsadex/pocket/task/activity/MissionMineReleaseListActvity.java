/*
 * Reuses the task list with filter 1, which also hides the release entry, and keeps only tasks
 * whose creator is the current user.
 */
package com.garsadex.pocket.task.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.task.vo.TaskVoConverter;

/**
 * 我发布的任务：与我的任务同一个列表，按“我创建的”筛选。
 */
public class MissionMineReleaseListActvity extends MissionMainListActvity {

	@Override
	protected int getFilterType() {
		return 1;
	}

	/** 本地存着的还有别人发布、我参与的任务 */
	@Override
	protected boolean shows(TaskVoConverter vo) {
		// A task without a creator is never listed.
		return vo.creator != null && vo.creator.serverId == MoaApplication.getInstance().getCurrentUserId();
	}

	@Override
	protected int getTitleRes() {
		return R.string.mission_my_release;
	}
}
