/*
 * Base for the team create and modify step fragments. In onCreate it takes the team group, draft
 * group, mode and create request from the hosting CreateModifyTeamActivity, so each step edits the
 * same objects the activity later saves. Any call through getHostActivity, including getContext,
 * throws if another activity hosts the fragment.
 */
package com.garsadex.pocket.roster.activity.team.create;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garsadex.pocket.base.BaseImageCacheFragment;
import com.garsadex.pocket.roster.net.TeamCreateRequest;
import com.garsadex.pocket.roster.pojo.Group;

public abstract class BaseTeamFragment extends BaseImageCacheFragment {
	protected TeamCreateRequest request;
	protected Group group, draftGroup = new Group();
	protected CreateModifyTeamActivity.TeamMode mode;

	@Override
	public Context getContext() {
		return this.getHostActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		group = getHostActivity().getTeamGroup();
		draftGroup = getHostActivity().getDraftGroup();
		mode = getHostActivity().getMode();
		// Null in Modify mode, because the activity builds the request only in Create mode.
		request = getHostActivity().getCreateRequest();
	}

	public CreateModifyTeamActivity getHostActivity() {
		FragmentActivity act = this.getActivity();
		if (act instanceof CreateModifyTeamActivity) {
			return (CreateModifyTeamActivity) act;
		} else {
			throw new RuntimeException("fragment is only be added to CreateTeamActivity");
		}
	}

}
