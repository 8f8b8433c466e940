/*
 * Searches expense records through the network only; the local search and cache clearing do
 * nothing. Each remote request carries the keyword and, when they are given, the offset and limit.
 * The response items are passed on as a SearchRosterResult after their owners' ids are sent for
 * contact syncing. The id of the last expense serves as the next cursor.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.net.request.ExpenseSearchRequest;
import com.garsadex.pocket.expenses.net.response.ExpenseSearchResponse;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class ExpenseSearchDispatcher extends SearchDispatcher{

	@Override
	public long getNextCursor(SearchRosterResult result) {
		// The cursor is the id of the last expense, or -1 when there are none.
		long ret = -1;
		if(result != null && CollectionUtils.isNotEmpty(result.expenses)){
			ret = result.expenses.get(result.expenses.size() - 1).expenseId;
		}
		return ret;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		// True when the page holds fewer expenses than limit, which is set through setLimit.
		return result.expenses.size() < limit;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit, SearchCallback searchCallback) {
		//本地不处理
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit, final SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		ExpenseSearchRequest searchRequest = new ExpenseSearchRequest();
		searchRequest.keyword = keyword;
		// An offset of 0 or below, or a negative limit, leaves that request field at its default.
		if(offset > 0){
			searchRequest.offset = offset;
		}
		if(limit >= 0){
			searchRequest.limit = limit;
		}
		ExpenseNetService.search(searchRequest, new ResultCallback() {
			
			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				if(!applyCallbackError(result, callbackResult)){
					ExpenseSearchResponse data = (ExpenseSearchResponse) callbackResult.data;
					final List<ExpenseSearchResponse.Item> expenses = data.items;
					if(CollectionUtils.isNotEmpty(expenses)){
						// Owner ids are turned into strings here and parsed back to longs by
						// sendContactIds.
						sendContactIds(new StringIdProvider() {

							@Override
							public Set<String> getIds() {
								Set<String> ids = new HashSet<String>();
								for (ExpenseSearchResponse.Item expense : expenses) {
									ids.add(String.valueOf(expense.ownerId));
								}
								
								return ids;
							}
						});
					}

					result.data = SearchRosterResult.Factory.ofExpenses(expenses);
					// hasMore is set from whether any expenses came back, not from a server flag.
					if(!CollectionUtils.isNotEmpty(result.data.expenses)){
						result.data.hasMore = 1;
					}else{
						result.data.hasMore = 0;
					}
				}
			}
		});
		
		// The result object is the one the network callback fills, passed on once search has
		// returned.
		searchCallback.onResult(result);
	}

	@Override
	public void clearCache() {
		//没有记录cache
	}

}
