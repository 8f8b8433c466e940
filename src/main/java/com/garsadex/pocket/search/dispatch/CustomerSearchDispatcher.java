/*
 * Searches customers both in the local database and over the network. Its state sits in static
 * fields, so every instance shares the collected ids, the last search type and the cursor. Each
 * page's server ids are appended to customerIds, and the remote call sends them along with the
 * search type returned by the previous remote page. A local search at offset 0 or below drops the
 * collected ids, and clearCache resets all three fields.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.search.CustomerSearchType;
import com.garsadex.pocket.customer.constants.CustomerSortType;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.CustomerSearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 客户功能的搜索实现调度器
 */
class CustomerSearchDispatcher extends SearchDispatcher{
	/**
	 * Server ids of the customers returned so far in the current search, in arrival order, with no
	 * duplicate check.
	 */
	private static List<Long> customerIds = new ArrayList<Long>();
	private static int lastCursor = 0;
	/**
	 * -1 means no remote page has arrived yet, so searchRemote falls back to the code of the
	 * FOLLOW search type.
	 */
	private static int searchType = -1;
	
	public CustomerSearchDispatcher() {
	}

	@Override
	public long getNextCursor(SearchRosterResult result) {
		// result.cursor must hold a Long, since both search methods store offset plus page size
		// there.
		return (Long) result.cursor;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		return result.customers.size() < limit;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit,
			SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		try {
			List<Customer> customers = CustomerDaoImpl.dao.searchGlobal(keyword,
					offset, limit);
			// An offset at or below 0 marks a new search, so ids cached by an earlier one are
			// dropped before caching.
			if(offset <= 0){
				customerIds.clear();
			}
			cacheCustomerIds(customers);
			
			result.data = SearchRosterResult.Factory.ofCustomers(customers);
			// The next cursor is the old offset plus the rows returned; offset 20 with 10
			// customers gives 30.
			result.data.cursor = result.data.customers.size() + offset;
		} catch (SQLException e) {
			logError("CustomerDaoImpl.dao.searchGlobal", e);
			result.failed = true;
			// 11 marks a database failure here; searchRemote uses 10 for a network failure.
			result.errorCode = 11;
		}
		searchCallback.onResult(result);
	}

	@Override
	public void searchRemote(final String keyword, final long offset, final int limit,
			final SearchCallback searchCallback) {
		final SearchResult result = new SearchResult();
		try {
			CustomerService.searchByNet(customerIds, CustomerSearchType.FOLLOW,
					CustomerSearchResult.fromCode(searchType < 0 ? CustomerSearchResult.codeOf(CustomerSearchType.FOLLOW) : searchType), 
					keyword, limit, CustomerSortType.DEFAULT, -1, lastCursor, new ResultCallback() {
				
				@Override
				public <T> void onResult(CallbackResult<T> callbackResult) {
					if(!applyCallbackError(result, callbackResult)){
						CustomerSearchResult page = (CustomerSearchResult) callbackResult.data;
						if(page != null){
							// Kept so that the next remote page is requested with the same search
							// type.
							searchType = page.searchType;
							List<Customer> customers = page.customers;
							if(CollectionUtils.isNotEmpty(customers)){
								cacheCustomerIds(customers);
							}
							
							result.data = SearchRosterResult.Factory.ofCustomers(customers);
							result.data.hasMore = page.hasMore;
							result.data.cursor = offset + result.data.customers.size();
						}

					}
				}
			});
		} catch (IOException e) {
			logError("CustomerService.searchByNet", e);
			result.failed = true;
			result.errorCode = 10;
		}
		searchCallback.onResult(result);
	}

	
	@Override
	public void clearCache() {
		customerIds.clear();
		lastCursor = 0;
		searchType = -1;
	}
	
	private void cacheCustomerIds(List<Customer> customers){
		if(CollectionUtils.isNotEmpty(customers)){
			for(Customer cust : customers){
				customerIds.add(cust.serverId);
			}
		}
	}
}
