/*
 * Abstract base for per-category search dispatchers. Each subclass supplies local and remote
 * search, cursor and has-more logic, and cache clearing, while this class holds the page limit and
 * shared helpers. The helpers turn a failed network callback into a failed SearchResult. They also
 * pass ids found in results on for contact syncing or customer loading.
 */
package com.garsadex.pocket.search.dispatch;

import android.text.TextUtils;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.vo.SearchRosterResult;

import java.util.HashSet;
import java.util.Set;

public abstract class SearchDispatcher{

	/**
	 * Page size set by setLimit; 0 until then.
	 */
	protected int limit;

	protected void logError(String detail, Exception e) {
		AppLogger.error("[SearchService]SearchDiapatcher异常： " + detail, e);
	}
	
	protected boolean applyCallbackError(SearchCallback.SearchResult result, ResultCallback.CallbackResult<?> callbackResult){
		boolean ret = false;
		// Returns true on error so that callers skip reading callbackResult.data.
		if(callbackResult.isError){
			ret = true;
			result.failed = true;
			result.errorCode = callbackResult.errorCode;
		}
		return ret;
	}
	
	interface LongIdProvider{
		Set<Long> getIds();
	}

	interface StringIdProvider{
		Set<String> getIds();
	}

	protected void sendCustomerIds(LongIdProvider provider){
		Set<Long> customerIds = provider.getIds();
		if(customerIds != null){
			Set<Long> ids = new HashSet<Long>();
			
			for (Long id : customerIds) {
				// Null and non-positive ids are dropped, and an empty set is still passed to
				// loadCustomers.
				if (id != null && id > 0) {
					ids.add(id);
				}
			}
			
			CustomerService.loadCustomers(ids, false);
		}
		
	}
	
	protected void sendContactIds(StringIdProvider provider){
		Set<String> contactIds = provider.getIds();
		if(contactIds != null){
			Set<Long> ids = new HashSet<Long>();
			for(String strId : contactIds){
				if(!TextUtils.isEmpty(strId)){
					Long id = 0L;
					try{
						// Ids that are not numbers are printed and skipped; ids at or below 0 are
						// dropped.
						id = Long.valueOf(strId);
						if(id > 0){
							ids.add(id);
						}
					}catch(NumberFormatException ne){
						ne.printStackTrace();
					}
					
				}
			}
			
			ContactService.syncContacts(ids);
		}
	}
	
	public void setLimit(int limit){
		this.limit = limit;
	}

	/**
	 * Both offset hooks return the offset unchanged here.
	 */
	public long resolveOffset(long offset){
		return offset;
	}
	
	public long resolveNextOffset(long offset){
		return offset;
	}


	public abstract long getNextCursor(SearchRosterResult result);

	public abstract boolean hasMore(SearchRosterResult result);

	public abstract void searchLocal(String keyword, long offset, int limit, 
			SearchCallback searchCallback);

	public abstract void searchRemote(String keyword, long offset, int limit, 
			SearchCallback searchCallback);

	public abstract void clearCache();
}
