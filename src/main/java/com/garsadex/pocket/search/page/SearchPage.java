/*
 * Holds one server search page. The constructor maps end true to hasMore 1, and false or null to
 * 0.
 */
package com.garsadex.pocket.search.page;

import java.util.List;

/**
 * 服务器搜索的一页: items 与结束标记。hasMore 沿用搜索分发器的含义: 1 表示已经没有更多(到底了), 0 表示还可以继续翻页。
 */
public class SearchPage {
	@SuppressWarnings("rawtypes")
	public List items;
	/** 1 = 已到最后一页 */
	public int hasMore;

	public SearchPage() {
	}

	@SuppressWarnings("rawtypes")
	public SearchPage(List items, Boolean end) {
		this.items = items;
		this.hasMore = (end != null && end) ? 1 : 0;
	}
}
