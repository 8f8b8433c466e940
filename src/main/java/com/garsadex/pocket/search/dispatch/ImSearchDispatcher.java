/*
 * Searches chat messages in local storage only, merging single-chat and group-chat matches for the
 * same offset and limit into one page. Paging is one page deep: getNextCursor hands back
 * sentinelOffset, and searchLocal answers that offset with an empty message result.
 */
package com.garsadex.pocket.search.dispatch;

import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.sql.SQLException;

class ImSearchDispatcher extends SearchDispatcher {
	/**
	 * Offset used as an end marker; a search at this offset skips the database.
	 */
	public long sentinelOffset = 65535;
	
	@Override
	public long getNextCursor(SearchRosterResult result) {
		return sentinelOffset;
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		return false;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit,
			SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		try {
			// Reached after the first page, because getNextCursor returns this value.
			if(offset == sentinelOffset){
				result.data = SearchRosterResult.Factory.ofMessages(null, null);
			}else{
				result.data = SearchRosterResult.Factory.ofMessages(ChatMessageDao.INSTANCE.search(keyword, 
						offset, limit), GroupChatMessageDao.GroupMessageCounter.search(keyword, 
						offset, limit));
				if(!CollectionUtils.isNotEmpty(result.data.messages)){
					result.data.hasMore = 1;
			    }else{
			    	result.data.hasMore = 0;
			    }
			}
		} catch (SQLException e) {
			logError("CustomerDaoImpl.dao.searchGlobal", e);
			result.failed = true;
			result.errorCode = 11;
		}
		
		searchCallback.onResult(result);
	}

	@Override
	public void searchRemote(String keyword, long offset, int limit,
			SearchCallback searchCallback) {
	}


	@Override
	public void clearCache() {
	}

}
