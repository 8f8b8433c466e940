/*
 * Searches work reports on the server for a keyword, paged by offset. linesOf points the base
 * class at workReportLines. searchRemote gives WrkReportService.search a PageCallback whose read
 * asks sendContactIds for the writers' cards, then keeps the reports themselves as the page's
 * rows.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 工作报告搜索: 服务器上我写的和抄送给我的、内容含关键字的报告, 按已取的份数翻页
 */
class WorkReportSearchDispatcher extends OffsetSearchDispatcher {

	@Override
	protected List<?> linesOf(SearchRosterResult result) {
		return result.workReportLines;
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		WrkReportService.search(keyword, limit, offset, new PageCallback(result, offset) {

			@SuppressWarnings("unchecked")
			@Override
			SearchRosterResult read(List<?> items) {
				final List<WrkReportVo> reports = (List<WrkReportVo>) items;
				// 写报告的人的名片
				sendContactIds(new StringIdProvider() {

					@Override
					public Set<String> getIds() {
						// A set, so a writer of several reports on one page is asked for once; the
						// ids are sent as the string form of each senderSid.
						Set<String> ids = new HashSet<String>();
						for (WrkReportVo vo : reports) {
							ids.add(String.valueOf(vo.senderSid));
						}
						return ids;
					}
				});
				SearchRosterResult data = new SearchRosterResult();
				data.workReportLines.addAll(reports);
				return data;
			}
		});
		searchCallback.onResult(result);
	}
}
