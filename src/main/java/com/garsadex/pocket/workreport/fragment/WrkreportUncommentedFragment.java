/*
 * Supplies the received-reports base fragment with WrkReportService.COMMENT_NONE as its comment
 * filter; everything else is inherited.
 */
package com.garsadex.pocket.workreport.fragment;

import com.garsadex.pocket.workreport.service.WrkReportService;

/**
 * 收到的报告：未点评的。
 */
public class WrkreportUncommentedFragment extends WrkreportRecvedBaseFragment {

	@Override
	protected int getCommentFilter() {
		return WrkReportService.COMMENT_NONE;
	}
}
