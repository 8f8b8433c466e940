/*
 * Runs keyword searches over cloud-disk entries through the network only, and the local search
 * returns without a result. Each remote page is cast to SearchPage. Its creators' ids are sent for
 * contact syncing, its items are written to CloudDao, and it is wrapped as a SearchRosterResult
 * that keeps the page's hasMore flag. Paging continues from the id of the last cloud in the page.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.cloud.dao.CloudDao;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class CloudSearchDispatcher extends SearchDispatcher{

	@Override
	public long getNextCursor(SearchRosterResult result) {
		// -1 is returned for a null result or an empty page; clouds with ids 7, 12 and 40 give
		// cursor 40.
		long cursor = -1L;
		if(result != null && CollectionUtils.isNotEmpty(result.clouds)){
			cursor = result.clouds.get(result.clouds.size() - 1).id;
		}
		return cursor;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		// Compares against limit, which stays 0 until setLimit is called.
		return result.clouds.size() < limit;
	}

	@Override
	public void searchLocal(final String keyword, long offset, final int limit,
			SearchCallback searchCallback) {
		// Returns without calling searchCallback, so a caller gets no local cloud result.
		return;
	}

	@Override
	public void searchRemote(final String keyword, final long offset, final int limit,
			final SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		com.garsadex.pocket.cloud.net.CloudDiskNet.searchCloud(keyword, limit, offset, new ResultCallback() {
			
			@Override
			public <T> void onResult(final CallbackResult<T> callbackResult) {
				// On error, applyCallbackError has already set failed and errorCode, and
				// result.data stays null.
				if(!applyCallbackError(result, callbackResult)){
					SearchPage page = (SearchPage) callbackResult.data;
					final List<Cloud> clouds = page.items;
					
					sendContactIds(new StringIdProvider() {
						
						@Override
						public Set<String> getIds() {
							Set<String> contactIds = new HashSet<String>();
							if(clouds != null){
								for(final Cloud cloud : clouds){
									contactIds.add(cloud.createdBy);
								}
							}
							
							return  contactIds;
						}
					});
					
					// A write failure is only logged; the page is still returned to the caller.
					try {
						CloudDao.instance.updateAll(clouds);
					} catch (SQLException e) {
						logError("CloudDao.instance.batchInsertOrUpdate", e);
					}
					result.data = SearchRosterResult.Factory.ofClouds(clouds);
					result.data.hasMore = page.hasMore;
				}
			}
		});
		// Sends the same result object that the network callback writes into, once searchCloud has
		// returned.
		searchCallback.onResult(result);
	}

	@Override
	public void clearCache() {
	}


}
