/*
 * Searches tasks on the server for a keyword, one page at a time from an offset. linesOf points
 * the base class at taskLines. searchRemote hands TaskNetApi a PageCallback whose read turns the
 * returned tasks into rows through SearchRosterResult.Factory.ofTasks.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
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
	public void searchRemote(String keyword, long offset, int limit, SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		TaskNetApi.search(keyword, limit, offset, new PageCallback(result, offset) {

			@SuppressWarnings("unchecked")
			@Override
			SearchRosterResult read(List<?> items) {
				return SearchRosterResult.Factory.ofTasks((List<Task>) items);
			}
		});
		// The callback gets the same SearchResult object that was given to the PageCallback, once
		// TaskNetApi.search has returned.
		searchCallback.onResult(result);
	}
}
