/*
 * Static entry point for opening the team detail screen for a group server ID, followed by the
 * shared enter animation.
 */
package com.garsadex.pocket.roster;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.roster.activity.team.TeamDetailActivity;
import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 通讯录模块的界面入口
 */
public class RosterLauncher {

	/**
	 * 打开团队详情
	 *
	 * @param activity
	 * @param groupServerId 团队(群组)的服务端ID
	 */
	public static void openTeam(Activity activity, long groupServerId) {
		Intent intent = new Intent(activity, TeamDetailActivity.class);
		// The ID is the only data the detail screen gets here, sent as a long extra under
		// extra_team_group_id.
		intent.putExtra("extra_team_group_id", groupServerId);
		activity.startActivity(intent);
		AndroidUtils.applyEnterAnimation(activity);
	}
}
