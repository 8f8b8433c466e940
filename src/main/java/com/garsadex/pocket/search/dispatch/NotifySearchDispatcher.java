/*
 * Searches notifications over the network only, and the local search is empty. A remote page from
 * a SearchPage has its creators' ids sent for contact syncing and is written through NotifyDao. It
 * is then returned with the server's hasMore flag. Paging continues from the serverId of the last
 * notification, or -1 if the page is empty.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.net.NotifyNetService;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NotifySearchDispatcher extends SearchDispatcher {

	
	@Override
	public long getNextCursor(SearchRosterResult result) {
		long cursor = -1;
		if(result != null && CollectionUtils.isNotEmpty(result.notifications)){
			cursor = result.notifications.get(result.notifications.size() - 1).serverId;
		}
		return cursor;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		// True when the page holds fewer notifications than limit.
		return result.notifications.size() < limit;
	}

	/**
	 * Notifications are not searched locally; this body does not call searchCallback.
	 */
	@Override
	public void searchLocal(String keyword, long offset, int limit,
			SearchCallback searchCallback) {

	}

	@Override
	public void searchRemote(final String keyword, long offset, int limit,
			final SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		NotifyNetService.search(keyword, limit, offset, new ResultCallback() {
			
			@Override
			public <T> void onResult(final CallbackResult<T> callbackResult) {
				if(!applyCallbackError(result, callbackResult)){
					result.data = new SearchRosterResult();
					SearchPage page = (SearchPage) callbackResult.data;
					final List<Notification> notifications = page.items;
					// With no items there is nothing to sync or store, and the result wraps null.
					if(notifications != null){
						sendContactIds(new StringIdProvider() {
							
							@Override
							public Set<String> getIds() {
								Set<String> ids = new HashSet<String>();
								for(Notification n : notifications){
									ids.add(n.getCreatedBy());
								}
								
								return ids;
							}
						});
						
						// A storage failure is only logged; the search result is unaffected.
						try {
							NotifyDao.INSTANCE.batchInsertOrUpdate(notifications);
						} catch (SQLException e) {
							logError("NotificationDaoImpl.mNotificationDao.batchInsertOrUpdate", e);
						}
					}
					
					result.data = SearchRosterResult.Factory.ofNotifications(notifications);
					result.data.hasMore = page.hasMore;
				}
			}
		});
		// Hands on the result that the network callback fills, calling searchCallback once after
		// search has returned.
		searchCallback.onResult(result);
		
	}

	@Override
	public void clearCache() {
		//不需要做什么
	}

}
