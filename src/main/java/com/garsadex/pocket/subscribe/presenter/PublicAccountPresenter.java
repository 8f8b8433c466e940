/*
 * Links the subscription detail screen to push settings and subscription actions for one account.
 * setupPresenter must run before setSwitchChecked, because it creates the PushPresenter whose
 * switch that method uses. Local ids are mapped through SpecialIds.ID_TO_SERVER_ID, falling back
 * to 0 with a log entry when no mapping exists. loadDataForType starts loader 2 or 3 with the
 * activity as its callbacks.
 */
package com.garsadex.pocket.subscribe.presenter;

import android.view.View;

import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.subscribe.SubscribeDetailActivity;

import java.util.HashSet;
import java.util.Set;

public class PublicAccountPresenter {

	private final String tag = "PublicAccountPresenter";

	private long subscribeId;
	private PushPresenter pushPresenter;
	private boolean showSwitch = false;
	private SubscribeDetailActivity activity;

	public PublicAccountPresenter(SubscribeDetailActivity activity, long publicAccountSId, int chatType) {
		this.activity = activity;
		this.subscribeId = publicAccountSId;
		// the push switch is only shown for type 0
		if (chatType == 0) {
			showSwitch = true;
		}
	}

	public void setupPresenter() {
		// An unmapped id falls back to server id 0, and the push presenter is still created.
		Long pubSId = SpecialIds.ID_TO_SERVER_ID.get(subscribeId);
		if (pubSId == null) {
			AppLogger.log(tag, "subSId = " + subscribeId + " haven't mapping PublicSId");
			pubSId = 0L;
		}
		pushPresenter = new PushPresenter(activity, pubSId.longValue());
		// The window is attached before the switch is read below.
		pushPresenter.attachWindow(activity.getWindow());
		if (showSwitch) {
			pushPresenter.getPushSwitch().setVisibility(View.VISIBLE);
			// When the switch is shown it starts checked.
			pushPresenter.getPushSwitch().setChecked(true);
		} else {
			pushPresenter.getPushSwitch().setVisibility(View.GONE);
		}
	}

	/**
	 * 设置switch的选中状态
	 */
	public void setSwitchChecked(boolean v) {
		pushPresenter.getPushSwitch().setChecked(v);
	}

	public long getPublicAccountId(long publicAccountSId) {
		// Negative ids return 0, the same value as an unmapped id, so callers cannot tell the two
		// cases apart.
		if (publicAccountSId < 0) {
			AppLogger.log(tag, "subSId = " + publicAccountSId);
			return 0;
		}
		Long pubSId = SpecialIds.ID_TO_SERVER_ID.get(publicAccountSId);
		if (pubSId == null) {
			pubSId = 0L;
			AppLogger.log(tag, "subSId = " + publicAccountSId + " 没有映射的公共账号Id");
		}
		return pubSId;
	}

	/**
	 * 取消订阅
	 */
	public void cancelSubscribe(long publicAccountSId) {
		if (publicAccountSId < 0) {
			AppLogger.log(tag, "publicAccountSId = " + publicAccountSId);
			return;
		}
		// The single id is wrapped in a set because ExitTeamTask takes a set of ids.
		Set<Long> exitSet = new HashSet<Long>();
		exitSet.add(publicAccountSId);
		ExitTeamTask task = new ExitTeamTask();
		task.exitTeams(exitSet, false);
	}

	public void loadDataForType(int typePublic) {
		// Only types 2 and 3 start a loader, using the type as the loader id; other values do
		// nothing. initLoader reuses an existing loader with that id instead of restarting it.
		if (typePublic == 2) {
			activity.getSupportLoaderManager().initLoader(2,
					BaseLoader.createArgs(subscribeId, false, 0, this), activity);
		} else if (typePublic == 3) {
			activity.getSupportLoaderManager().initLoader(3,
					BaseLoader.createArgs(subscribeId, false, 0, this), activity);
		}
	}

}
