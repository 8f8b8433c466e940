/*
 * Searches notifications on the server and reshapes the reply into a SearchPage. The request goes
 * through NotifyRequests.call, which blocks the calling thread. The wrapping callback copies the
 * items and hasMore into the page, and errors pass through unchanged.
 */
package com.garsadex.pocket.notify.net;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.page.SearchPage;

import java.util.ArrayList;

/**
 * 通知的服务器搜索
 */
public class NotifyNetService {

	/**
	 * 按关键字搜索通知(标题、正文), 回调的 data 为 SearchPage, items 为 Notification
	 */
	public static void search(String keyword, int limit, long offset, final ResultCallback callback) {
		NotifyRequests.Req req = new NotifyRequests.Req();
		req.keyword = keyword;
		req.limit = limit;
		req.offset = offset;
		NotifyRequests.call(NotifyRequests.SEARCH, req, new ResultCallback() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Without a callback the reply is dropped.
				if (callback == null) {
					return;
				}
				if (result.isError) {
					callback.onResult(result);
					return;
				}
				NotifyRequests.Rsp rsp = (NotifyRequests.Rsp) result.data;
				SearchPage page = new SearchPage();
				// A missing item list becomes an empty one, so callers can iterate without a null
				// check. hasMore copies the int flag, where 1 means more.
				page.items = rsp.items == null ? new ArrayList() : rsp.items;
				page.hasMore = rsp.hasMore;
				CallbackResult<SearchPage> r = new CallbackResult<SearchPage>();
				r.data = page;
				callback.onResult(r);
			}
		});
	}
}
