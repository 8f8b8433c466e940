/*
 * Searches contacts locally through ContactSearch and remotely through ContactNetService, keeping
 * paging state in static fields shared by all instances. A local page is filled first from column1
 * rows that pass keyword filtering, then from column2 and column3 until limit contacts are held.
 * Every contact taken is added to seenIds. Remote searches send a copy of seenIds as excludedIds
 * and maxContactId as maxId, and each reply can raise maxContactId. A keyword change clears
 * seenIds, and clearCache resets the shared state.
 */
package com.garsadex.pocket.search.dispatch;

import android.text.TextUtils;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.scope.PersonScope;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_PersonContral;
import com.garsadex.pocket.roster.callback.SearchContactCallback;
import com.garsadex.pocket.roster.db.ContactSearch;
import com.garsadex.pocket.roster.db.ContactSearchImpl;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.ContactProtocolBuilder;
import com.garsadex.pocket.roster.net.ContactSearchRequest;
import com.garsadex.pocket.roster.net.ContactSearchResponse;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.SearchDefinition;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

class RosterSearchDispatcher extends SearchDispatcher {
	/**
	 * Largest serverId seen in remote replies; 0 until a remote reply brings a positive id.
	 */
	private static long maxContactId = 0;
	/**
	 * Per-instance page buffer, cleared at the start of each local fill and wrapped into the
	 * result.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	private static String lastKeyword = null;
	/**
	 * Server ids already returned for the current keyword, kept in insertion order; searchRemote
	 * locks it while copying.
	 */
	private static final LinkedHashSet<Long> seenIds = new LinkedHashSet<Long>();

	/**
	 * Set by setKeywords from the typed keyword; null before the first successful parse and after
	 * clearCache.
	 */
	private static String[] keywords;

	private final ContactSearch contactSearch = new ContactSearchImpl();

	public RosterSearchDispatcher() {
	}

	@Override
	public long getNextCursor(SearchRosterResult result) {

		// Once a remote reply has raised maxContactId, that becomes the cursor; otherwise the
		// count of seen ids does, so 20 local contacts give 20.
		return maxContactId > 0 ? maxContactId : seenIds.size();
	}

	@Override
	public boolean hasMore(SearchRosterResult result) {
		return result.contacts.size() < limit;
	}

	@Override
	public void searchLocal(String keyword, long offset, int limit,
	                        final SearchCallback searchCallback) {
		// A non-positive offset starts a new search, so ids seen earlier no longer count.
		if (offset <= 0) {
			seenIds.clear();
			offset = 0;
		}

		/**
		 * 保存关键字
		 */
		if (TextUtils.isEmpty(lastKeyword)) {
			if (!setKeywords(keyword)) {
				replyEmpty(searchCallback);
				return;
			}
		} else if (!TextUtils.isEmpty(lastKeyword) && !lastKeyword.equals(keyword)) {
			// A new keyword restarts paging from 0 with freshly parsed keywords; the same keyword
			// keeps the earlier keywords and seen ids.
			seenIds.clear();
			if (!setKeywords(keyword)) {
				replyEmpty(searchCallback);
				return;
			}
			offset = 0;
		}
		lastKeyword = keyword;
		try {
			fillResults(offset);
		} catch (SQLException e) {
			// On a database error the contacts gathered so far are still returned, with no failed
			// flag set.
			AppLogger.error("exception", e);
		}

		SearchResult result = new SearchResult();
		result.data = SearchRosterResult.Factory.ofContacts(contacts);
		searchCallback.onResult(result);
	}

	private void fillResults(long offset) throws SQLException {
		String[] fields = {"column2", "column3"};
		contacts.clear();

		loadPage(offset, limit);

		int i = 0;
		// i reaches fields.length after two passes, so at most column2 and column3 are queried,
		// each only while the page has room; every pass uses the original offset.
		while (contacts.size() < limit && keywords != null) {
			fetchKeywordPage(fields, offset, i++);
			if (i == fields.length) {
				break;
			}
		}
	}

	private void loadPage(long offset, int limit) throws SQLException {
		List<SearchDefinition> searchList = contactSearch.search("column1", offset, limit, seenIds,
				keywords);
		int itemCount = searchList == null ? 0 : searchList.size();
		long itemOffset = offset;

		if (itemCount > 0) {
			// Walks from the end but stops at the first non-null contact, so itemOffset becomes
			// that row's id only if it exceeds offset.
			for (int i = searchList.size() - 1; i >= 0; i--) {
				SearchDefinition cd = searchList.get(i);
				if (cd == null || cd.contact == null) {
					continue;
				}

				if (cd.contact.id > offset) {
					itemOffset = cd.contact.id;
					break;
				} else {
					break;
				}
			}
		}

		List<SearchDefinition> freshList = collectContacts(searchList, true);
		int freshCount = (freshList == null) ? 0 : freshList.size();

		// A full page with some entries filtered out: fetch the rest after the last id
		if (itemCount > 0 && itemCount == limit && itemCount != freshCount && itemOffset > offset) {
			// With limit 20, 20 rows, 15 passing the keywords and a last id of 340 after offset 0,
			// this loads 5 more after id 340. Each call asks only for the rows it dropped, so the
			// column1 pass adds at most the original limit; it stops on a short page, a fully
			// matching page or an id that does not advance.
			loadPage(itemOffset, itemCount - freshCount);
		}
	}

	private void fetchKeywordPage(String[] fields, long offset, int fieldIndex) throws SQLException {
		// Asks only for the room left in the page; 17 contacts held out of 20 gives 3.
		int collectNum = limit - contacts.size();
		List<SearchDefinition> list = contactSearch.search(fields[fieldIndex], offset, collectNum,
				seenIds, keywords);
		collectContacts(list, false);
	}

	private List<SearchDefinition> collectContacts(List<SearchDefinition> list,
	                                               boolean filterWithKeywords) {
		if (list == null) {
			// A null list yields null, which loadPage counts as zero kept rows.
			return null;
		}
		List<SearchDefinition> actualResults = new ArrayList<SearchDefinition>();
		for (final SearchDefinition sd : list) {
			Contact c = sd.contact;
			if (c == null) {
				continue;
			}
			// Only the column1 pass checks keywords. The field passes keep every row with a contact.
			if (filterWithKeywords) {
				if (!matchesKeywords(c)) {
					continue;
				}

			}
			contacts.add(c);

			seenIds.add(c.serverId);
			actualResults.add(sd);
		}
		return actualResults;
	}

	private boolean matchesKeywords(Contact c) {
		boolean match = false;
		if ((c == null) || (keywords == null)) {
			AppLogger.log("error", " c = " + c + ", mSKs = " + null);
		} else {
			for (String k : keywords) {
				if (TextUtils.isEmpty(k)) {
					continue;
				}
				// Only the keyword is lowercased; name and spell are compared as stored.
				k = k.toLowerCase();
				if (c.name != null && c.name.contains(k)) {
					match = true;
					break;
				}
				// Empty keywords were skipped above, so charAt(0) exists; a spell match also needs
				// that first letter in nameAcronym, so keyword li needs 'l' there.
				char firstChar = k.charAt(0);
				if (c.spell != null && c.spell.contains(k) && (c.nameAcronym != null)
						&& (c.nameAcronym.indexOf(firstChar) != -1)) {
					match = true;
					break;
				}
			}
		}
		return match;
	}

	private void replyEmpty(SearchCallback searchCallback) {
		SearchResult result = new SearchResult();
		result.data = SearchRosterResult.Factory.ofContacts(null);
		searchCallback.onResult(result);
	}

	@Override
	public void searchRemote(final String keyword, final long offset, final int limit,
	                         final SearchCallback searchCallback) {
		// lastKeyword is not updated here, so only a local search records the keyword.
		if (!TextUtils.isEmpty(lastKeyword) && !lastKeyword.equals(keyword)) {
			seenIds.clear();
		}
		final SearchResult result = new SearchResult();
		SearchContactCallback callback = new SearchContactCallback();
		callback.setCallback(new ResultCallback() {

			@Override
			public <T> void onResult(CallbackResult<T> callbackResult) {
				// On failure, searchCallback gets a failed result.
				if (!callbackResult.isError) {
					List<Contact> contacts = new ArrayList<Contact>();
					ContactSearchResponse resp = (ContactSearchResponse) callbackResult.data;
					if (resp.contacts != null) {
						for (Contact c : resp.contacts) {
							if (c != null) {
								contacts.add(c);

								// Every non-null contact in the reply is marked seen and can raise
								// maxContactId for the next request.
								seenIds.add(c.serverId);
								if (c.serverId > maxContactId) {
									maxContactId = c.serverId;
								}
							}
						}
					}
					result.data = SearchRosterResult.Factory.ofContacts(contacts);
					if (!CollectionUtils.isNotEmpty(result.data.contacts)) {
						result.data.hasMore = 1;
					} else {
						result.data.hasMore = 0;
					}
					searchCallback.onResult(result);
				} else {
					applyCallbackError(result, callbackResult);
					searchCallback.onResult(result);
				}
			}
		});
		// The callback gets the live set rather than a copy.
		callback.searchedIds = seenIds;

		ContactSearchRequest request = new ContactSearchRequest();
		request.maxId = maxContactId;
		request.limit = limit;
		request.excludedIds = new ArrayList<Long>();
		// Copied under the set's lock so that the request holds a snapshot.
		synchronized (seenIds) {
			request.excludedIds.addAll(seenIds);
		}
		request.keyword = keyword;

		PB_PersonContral scope = new ContactProtocolBuilder()
				.buildPersonControl(PersonScope.PART);

		try {
			ContactNetService.searchContacts(request, scope, callback);
		} catch (IOException e) {
			// On IOException the failure is reported here with code 10.
			logError("SearchDaoImpl.mSearchDao.search", e);
			result.failed = true;
			result.errorCode = 10;
			searchCallback.onResult(result);
		}
	}

	@Override
	public void clearCache() {
		seenIds.clear();
		keywords = null;
		lastKeyword = null;
		// The instance contacts list is left as is; fillResults clears it on the next local
		// search.
		maxContactId = 0;
	}

	private boolean setKeywords(String words) {
		boolean suc = false;
		if (!TextUtils.isEmpty(words)) {
			// Splits on single spaces, so "a  b" gives an empty middle token, which
			// matchesKeywords skips.
			String ks[] = words.trim().split(" ");
			if (ks.length > 0) {
				suc = true;
				keywords = ks;
			}
		}
		return suc;
	}

}
