package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.task.net.TaskNetApi;
import com.garsadex.pocket.task.pojo.Task;

import java.util.List;

/**
 * 任务搜索: 服务器上我能看到的、内容含关键字的任务, 按已取的条数翻页
 */
class TaskSearchDispatcher extends OffsetSearchDispatcher {

	@Override
	protected List<?> linesOf(SearchRosterResult result) {
		return result.taskLines;
	}

	@Override
	public void searchRemote(String keyword, final long offset, int limit, SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		TaskNetApi.search(keyword, limit, offset, new ResultCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				if (!applyCallbackError(result, callbackResult)) {
					SearchPage page = (SearchPage) callbackResult.data;
					result.data = SearchRosterResult.Factory.ofTasks((List<Task>) page.items);
					result.data.hasMore = page.hasMore;
					result.data.cursor = offset + page.items.size();
				}
			}
		});
		searchCallback.onResult(result);
	}
}
