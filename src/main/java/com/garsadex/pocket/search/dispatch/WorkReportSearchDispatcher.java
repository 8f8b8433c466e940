package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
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
	public void searchRemote(String keyword, final long offset, int limit, SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		WrkReportService.search(keyword, limit, offset, new ResultCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				if (!applyCallbackError(result, callbackResult)) {
					SearchPage page = (SearchPage) callbackResult.data;
					final List<WrkReportVo> reports = page.items;
					// 写报告的人的名片
					sendContactIds(new StringIdProvider() {

						@Override
						public Set<String> getIds() {
							Set<String> ids = new HashSet<String>();
							for (WrkReportVo vo : reports) {
								ids.add(String.valueOf(vo.senderSid));
							}
							return ids;
						}
					});
					result.data = new SearchRosterResult();
					result.data.workReportLines.addAll(reports);
					result.data.hasMore = page.hasMore;
					result.data.cursor = offset + reports.size();
				}
			}
		});
		searchCallback.onResult(result);
	}
}
