/*
 * Received-reports list with no comment filter, so every report from the sender is listed.
 */
package com.garsadex.pocket.workreport.fragment;

import com.garsadex.pocket.workreport.service.WrkReportService;

/**
 * 收到的报告：全部。
 */
public class WrkreportRecvedAllFragment extends WrkreportRecvedBaseFragment {

	@Override
	protected int getCommentFilter() {
		return WrkReportService.COMMENT_ALL;
	}
}
