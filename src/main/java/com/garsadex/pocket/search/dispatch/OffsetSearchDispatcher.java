package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.vo.SearchRosterResult;

import java.util.List;

/**
 * 按已取的条数翻页的分发器: 一页的 cursor 为下一页的起点(Long); 一页不满 limit 条时到底。
 * 本地阶段不搜, 也没有缓存。
 */
abstract class OffsetSearchDispatcher extends SearchDispatcher {

	/** 一页结果中本分类的行 */
	protected abstract List<?> linesOf(SearchRosterResult result);

	@Override
	public long getNextCursor(SearchRosterResult result) {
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
