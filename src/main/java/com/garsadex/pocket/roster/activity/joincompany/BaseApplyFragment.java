package com.garsadex.pocket.roster.activity.joincompany;

import com.garsadex.pocket.base.BaseFragment;

/**
 * One step of the join-company flow; the host's title "next" button calls onNextClick.
 */
public abstract class BaseApplyFragment extends BaseFragment {

	public abstract void onNextClick();

	protected ApplyAddCompanyActivity getApplyActivity() {
		return (ApplyAddCompanyActivity) getActivity();
	}
}
