/*
 * Base for dispatchers that page by count. Each page stores, as its cursor, the offset where the
 * next page starts: the offset the page began at plus its own line count. PageCallback turns a
 * server SearchPage into a result through read. Local search and cache clearing do nothing here.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.search.vo.SearchRosterResult;

import java.util.List;

/**
 * 按已取的条数翻页的分发器: 一页的 cursor 为下一页的起点(Long); 一页不满 limit 条时到底。
 * 本地阶段不搜, 也没有缓存。
 */
abstract class OffsetSearchDispatcher extends SearchDispatcher {

	/** 一页结果中本分类的行 */
	protected abstract List<?> linesOf(SearchRosterResult result);

	/** 记下下一页的起点: 这一页的起点加上这一页本分类的行数 */
	protected void endPage(SearchRosterResult data, long offset) {
		// E.g. a page that started at offset 20 and holds 7 lines stores cursor 27.
		data.cursor = offset + linesOf(data).size();
	}

	/**
	 * 服务器回的一页(SearchPage)放进 result: 出错时记下错误; 否则由 read 转成本分类的结果, 记下是否到底与下一页的起点
	 */
	abstract class PageCallback implements ResultCallback {

		private final SearchResult result;
		private final long offset;

		PageCallback(SearchResult result, long offset) {
			this.result = result;
			this.offset = offset;
		}

		/** 一页的条目转成本分类的结果 */
		abstract SearchRosterResult read(List<?> items);

		@Override
		public <T> void onResult(CallbackResult<T> callbackResult) {
			// The data is read only when applyCallbackError reports no error; otherwise
			// result.data is left as it was.
			if (!applyCallbackError(result, callbackResult)) {
				SearchPage page = (SearchPage) callbackResult.data;
				result.data = read(page.items);
				result.data.hasMore = page.hasMore;
				endPage(result.data, offset);
			}
		}
	}

	@Override
	public long getNextCursor(SearchRosterResult result) {
		// A missing result, or a cursor of any other type, gives -1.
		return result != null && result.cursor instanceof Long ? (Long) result.cursor : -1;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		return linesOf(result).size() < limit;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit, SearchCallback searchCallback) {
		//本地不处理
	}

	@Override
	public void clearCache() {
		//没有记录cache
	}
}
