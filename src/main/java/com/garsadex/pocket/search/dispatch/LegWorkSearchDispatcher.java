/*
 * Searches field-work records over the network only. Each remote page is taken from a SearchPage
 * and stored through LegWorkDaoImpl. Its creators' ids are sent for contact syncing and its
 * customer ids for customer loading, and it is returned with the page's own hasMore flag. The id
 * of the last record is the next cursor, or -1 when there are none.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.dao.LegWorkDaoImpl;
import com.garsadex.pocket.legwork.net.LegWorkNetService;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class LegWorkSearchDispatcher extends SearchDispatcher{

	@Override
	public long getNextCursor(SearchRosterResult result) {
		long ret = -1;
		if(result != null && CollectionUtils.isNotEmpty(result.legWorks)){
			ret = result.legWorks.get(result.legWorks.size() - 1).id;
		}
		return ret;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		// True when fewer records than limit came back.
		return result.legWorks.size() < limit;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit, SearchCallback searchCallback) {
		//本地不处理
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, final SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		LegWorkNetService.search(keyword, limit, offset, new ResultCallback() {
			
			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				if(!applyCallbackError(result, callbackResult)){
					SearchPage page = (SearchPage) callbackResult.data;
					final List<LegWork> legWorks = page.items;
					// A null item list skips syncing and storage, and the result then wraps null.
					if(legWorks != null){
						sendContactIds(new StringIdProvider() {
							
							@Override
							public Set<String> getIds() {
								Set<String> contactIds = new HashSet<String>();
								for(LegWork lw : legWorks){
									contactIds.add(lw.createdBy);
								}
								return contactIds;
							}
						});
						
						// sendCustomerIds drops null and non-positive customer ids before loading.
						sendCustomerIds(new LongIdProvider() {
							
							@Override
							public Set<Long> getIds() {
								Set<Long> cids = new HashSet<Long>();
								for(LegWork lw : legWorks){
									cids.add(lw.customerId);
								}
								return cids;
							}
						});
						
						// A storage failure is only logged; the page is still returned.
						try {
							LegWorkDaoImpl.dao.batchInsertOrUpdate(legWorks);
						} catch (SQLException e) {
							logError("LegWorkDaoImpl.dao.batchInsertOrUpdate", e);
						}
					}
					
					result.data = SearchRosterResult.Factory.ofLegWorks(legWorks);
					result.data.hasMore = page.hasMore;
				}
			}
		});
		// Passes on the result object that the network callback writes into, once search has
		// returned.
		searchCallback.onResult(result);
	}

	@Override
	public void clearCache() {
		//没有记录cache
	}

}
