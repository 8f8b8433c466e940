package com.garsadex.pocket.search.callback;

import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.vo.SearchRosterResult;

/**
 * 搜索结果回调。SearchEngine 每个阶段(本地/网络)回调一次, 回调在搜索线程上。
 */
public interface SearchCallback {

	/** 一次搜索的方式 */
	enum Mode {
		/** 只搜本地(聊天记录, 或离线时的通讯录/客户) */
		LOCAL_ONLY,
		/** 只搜服务器 */
		NET_ONLY,
		/** 先本地, 本地一页不满时再搜服务器补足 */
		LOCAL_AND_NET
	}

	/** 本次回调来自哪个阶段 */
	enum Source {
		LOCAL, NET
	}

	void onResult(SearchResult result);

	/**
	 * 一页搜索结果, 也是下一页的分页句柄: 把它传回 SearchEngine.search 就从 nextId 接着搜。
	 */
	class SearchResult {
		public SearchCategory category;
		public String keyword;
		public Mode mode;
		public Source source;
		/** 本地阶段不满一页, 随后还有网络阶段 */
		public boolean needNet;
		/** 本页的起始游标, 首页为 0 */
		public long startId;
		/** 下一页的游标; 调用方自建的句柄(没有 keyword)用它给出起始位置 */
		public long nextId;
		/** 1 表示已到最后一页 */
		public int loadState;
		public boolean failed;
		public int errorCode;
		public String error;
		public SearchRosterResult data;

		@Override
		public String toString() {
			return "SearchResult{category=" + category + ", keyword=" + keyword + ", mode=" + mode
					+ ", source=" + source + ", needNet=" + needNet + ", startId=" + startId
					+ ", nextId=" + nextId + ", loadState=" + loadState + ", failed=" + failed
					+ ", errorCode=" + errorCode + ", data=" + data + "}";
		}
	}
}
