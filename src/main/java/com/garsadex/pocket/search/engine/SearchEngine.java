/*
 * Runs a global search page by page on one background thread. search queues runSearch, which picks
 * the category's dispatcher and works out the start cursor from the previous SearchResult. It then
 * runs a local stage, a network stage or both through runStage, and hands each stage's result to
 * the callback. runStage turns whatever the dispatcher answers into a SearchResult stamped with
 * category, keyword, mode, source and cursors, and sets loadState. Dispatcher page caches are
 * cleared when a new search starts and, through releaseSearchTypes, on the same thread.
 */
package com.garsadex.pocket.search.engine;

import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.ConnectStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.dispatch.SearchDispatcher;
import com.garsadex.pocket.search.dispatch.SearchDispatchers;
import com.garsadex.pocket.search.vo.SearchRosterResult;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 全局搜索: 按分类找到分发器, 在一个搜索线程上逐页搜索。
 * <p>
 * 分页: 传回上一页的 SearchResult 时(同一分类、同一关键字)从它的 nextId 接着搜, 否则从 0 开始并清掉分发器的缓存。
 * 通讯录与客户在线时先搜本地, 本地一页不满(分发器的 hasMore 为真, 即"到底")再搜服务器补足; 离线时只搜本地;
 * 聊天记录只搜本地; 其它分类只搜服务器。分发器的 hasMore()、数据的 hasMore == 1 或空页都表示到底(loadState = 1)。
 */
public class SearchEngine {

	private static final String TAG = "SearchEngine";

	/** 网络阶段没有回调时的错误码(与分发器的网络失败一致) */
	static final int ERROR_NO_RESPONSE = 10;
	/** 分类没有分发器 */
	static final int ERROR_UNSUPPORTED = -1;
	/** 网络阶段等待分发器回调的最长时间 */
	private static final long NET_WAIT_SECONDS = 15;

	/**
	 * A single thread, so searches and cache clears queued here run one at a time, in the order
	 * they were queued.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private static final SearchCategory[] SEARCH_TYPES = {SearchCategory.ROSTER, SearchCategory.IM,
			SearchCategory.CUSTOMER, SearchCategory.NOTIFY, SearchCategory.CLOUD, SearchCategory.LEGWORK,
			SearchCategory.EXPENSE, SearchCategory.TASK, SearchCategory.SCHEDULE, SearchCategory.WORK_REPORT,
			SearchCategory.SALES_OPP, SearchCategory.WORKFLOW};

	/**
	 * 在搜索线程上搜一页, 每个阶段回调一次 callback(在搜索线程上)。
	 */
	public static void search(final SearchCategory category, final String keyword, final int limit,
			final SearchResult last, final SearchCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Connection status is read when the task starts to run, not when search is
					// called, and it holds for both stages of the page.
					runSearch(category, keyword, limit, last, callback, isOnline());
				} catch (RuntimeException e) {
					AppLogger.error(TAG, e);
					// This result is marked failed, so passing it back as last starts the next
					// search from 0.
					SearchResult r = newResult(category, keyword == null ? "" : keyword.trim(), null, null, 0);
					r.failed = true;
					r.errorCode = ERROR_NO_RESPONSE;
					r.error = e.toString();
					callback.onResult(r);
				}
			}
		});
	}

	/** 同步搜一页 */
	static void runSearch(SearchCategory category, String keyword, int limit, SearchResult last,
			SearchCallback callback, boolean online) {
		// The keyword is trimmed once here. This trimmed form is what continues compares and what
		// every result carries, so " abc " and "abc" are the same search.
		String word = keyword == null ? "" : keyword.trim();
		long start = startCursor(category, word, last);
		SearchDispatcher dispatcher = SearchDispatchers.of(category);
		if (dispatcher == null) {
			SearchResult r = newResult(category, word, SearchCallback.Mode.NET_ONLY, SearchCallback.Source.NET, start);
			r.failed = true;
			r.errorCode = ERROR_UNSUPPORTED;
			r.error = "no search for " + category;
			callback.onResult(r);
			return;
		}
		dispatcher.setLimit(limit);
		// Only a fresh search clears the cache: start is 0 and last does not continue it. A
		// continuing page whose nextId happens to be 0 keeps the cache.
		if (start == 0 && !continues(category, word, last)) {
			dispatcher.clearCache();
		}
		SearchCallback.Mode mode = modeOf(category, online);

		if (mode != SearchCallback.Mode.NET_ONLY) {
			SearchResult local = runStage(dispatcher, true, category, word, start, limit, mode);
			if (mode == SearchCallback.Mode.LOCAL_ONLY) {
				local.needNet = false;
				callback.onResult(local);
				return;
			}
			// 本地失败或本地一页不满时, 由网络阶段补足并决定是否到底
			local.needNet = local.failed || local.loadState == 1;
			// Example: local returns 7 rows with limit 20, so its stage sets loadState to 1.
			// needNet becomes true and loadState goes back to 0, and the network stage then
			// decides the end. A full local page with loadState 0 stops here with no network call.
			if (local.needNet) {
				local.loadState = 0;
			}
			callback.onResult(local);
			if (!local.needNet) {
				return;
			}
		}
		callback.onResult(runStage(dispatcher, false, category, word, start, limit, mode));
	}

	private static SearchResult runStage(SearchDispatcher dispatcher, boolean local, SearchCategory category,
			String word, long start, int limit, SearchCallback.Mode mode) {
		// The collector writes the dispatcher's answer here. For the local stage there is no wait,
		// so the answer counts only if it arrives before searchLocal returns; otherwise the stage
		// becomes an empty page.
		final SearchResult[] holder = new SearchResult[1];
		final CountDownLatch answered = new CountDownLatch(1);
		SearchCallback collector = new SearchCallback() {
			@Override
			public void onResult(SearchResult result) {
				holder[0] = result;
				answered.countDown();
			}
		};
		long offset = dispatcher.resolveOffset(start);
		if (local) {
			dispatcher.searchLocal(word, offset, limit, collector);
		} else {
			// 服务器搜索可能在别的线程上回调(通讯录): 等它的应答
			dispatcher.searchRemote(word, offset, limit, collector);
			try {
				// Waits 15 seconds at most. If no answer came, holder stays null and the stage
				// becomes a failure with ERROR_NO_RESPONSE. An interrupt ends the wait early and
				// restores the flag.
				answered.await(NET_WAIT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		SearchResult r = holder[0];
		if (r == null) {
			// 分发器没有回调: 本地不支持时为空页, 网络没有应答时为失败
			r = new SearchResult();
			if (!local) {
				r.failed = true;
				r.errorCode = ERROR_NO_RESPONSE;
			}
		}
		r.category = category;
		r.keyword = word;
		r.mode = mode;
		r.source = local ? SearchCallback.Source.LOCAL : SearchCallback.Source.NET;
		r.startId = start;
		// nextId starts equal to start, so a failed stage, returned just below, leaves the cursor
		// where it was.
		r.nextId = start;
		if (r.failed) {
			return r;
		}
		// A success without data counts as an empty last page at the start cursor.
		if (r.data == null) {
			r.data = new SearchRosterResult();
			r.data.hasMore = 1;
			r.data.cursor = Long.valueOf(start);
		}
		r.nextId = dispatcher.resolveNextOffset(dispatcher.getNextCursor(r.data));
		// Any one signal ends paging: the page's hasMore equal to 1, the dispatcher's hasMore
		// check, or every list that isEmpty checks being empty.
		boolean end = r.data.hasMore == 1 || dispatcher.hasMore(r.data) || isEmpty(r.data);
		r.loadState = end ? 1 : 0;
		return r;
	}

	/** 接着上一页时为上一页的 nextId; 调用方自建的句柄(没有关键字)也从它的 nextId 开始; 否则为 0 */
	static long startCursor(SearchCategory category, String word, SearchResult last) {
		// Example: last has keyword "abc", category TASK and nextId 40. A TASK search for "abc"
		// starts at 40; a search for "ab", or a ROSTER search, starts at 0. A last with a null
		// keyword starts at its nextId whatever the category or word.
		if (last == null) {
			return 0;
		}
		if (last.keyword == null) {
			return last.nextId;
		}
		return continues(category, word, last) ? last.nextId : 0;
	}

	private static boolean continues(SearchCategory category, String word, SearchResult last) {
		// A null category on last matches any category, and last's keyword is trimmed before the
		// compare.
		return last != null && last.keyword != null && !last.failed
				&& (last.category == null || last.category == category) && last.keyword.trim().equals(word);
	}

	static SearchCallback.Mode modeOf(SearchCategory category, boolean online) {
		// Chat history is searched only on the device. Roster and customers drop to local-only
		// when offline. Every other category goes to the server whatever the connection status.
		if (category == SearchCategory.IM) {
			return SearchCallback.Mode.LOCAL_ONLY;
		}
		if (category == SearchCategory.ROSTER || category == SearchCategory.CUSTOMER) {
			return online ? SearchCallback.Mode.LOCAL_AND_NET : SearchCallback.Mode.LOCAL_ONLY;
		}
		return SearchCallback.Mode.NET_ONLY;
	}

	/**
	 * Raw lists are checked for the categories that have them, and row lists for tasks, schedules,
	 * work reports, sales opportunities and workflows.
	 */
	private static boolean isEmpty(SearchRosterResult d) {
		return d.contacts.isEmpty() && d.customers.isEmpty() && d.messages.isEmpty() && d.notifications.isEmpty()
				&& d.clouds.isEmpty() && d.legWorks.isEmpty() && d.expenses.isEmpty() && d.taskLines.isEmpty()
				&& d.scheduleLines.isEmpty() && d.workReportLines.isEmpty() && d.salesOppLines.isEmpty()
				&& d.workflowLines.isEmpty();
	}

	private static boolean isOnline() {
		return new ConnectStatusRecorder().getStatus() == ConnectStatus.CONNECT_SUCCESS;
	}

	private static SearchResult newResult(SearchCategory category, String word, SearchCallback.Mode mode,
			SearchCallback.Source source, long start) {
		SearchResult r = new SearchResult();
		r.category = category;
		r.keyword = word;
		r.mode = mode;
		r.source = source;
		r.startId = start;
		r.nextId = start;
		return r;
	}

	/** 可以搜索的分类(有分发器的) */
	public static List<SearchCategory> getSearchTypes() {
		List<SearchCategory> types = new ArrayList<SearchCategory>();
		for (SearchCategory c : SEARCH_TYPES) {
			types.add(c);
		}
		return types;
	}

	/** 搜索界面关闭: 清掉各分发器留下的分页缓存 */
	public static void releaseSearchTypes(List<SearchCategory> types) {
		if (types == null) {
			return;
		}
		for (SearchCategory c : types) {
			final SearchDispatcher dispatcher = SearchDispatchers.of(c);
			if (dispatcher != null) {
				// Queued on the search thread, so a clear runs after any searches already queued.
				executor.execute(new Runnable() {
					@Override
					public void run() {
						dispatcher.clearCache();
					}
				});
			}
		}
	}

	/**
	 * 全局搜索的开通状态(可切换分类); 本地没有时向服务端查询, 最多等 10 秒。须在后台线程调用。
	 */
	public static ConfigureItem getConfigureItem() {
		ConfigureItem item = StoreService.getConfigureItem(ConfigureModule.GLOBAL_SEARCH_STATUS);
		if (item != null) {
			return item;
		}
		final CountDownLatch latch = new CountDownLatch(1);
		StoreService.queryConfigure(ConfigureModule.GLOBAL_SEARCH_STATUS, new ResultCallback2<ConfigureItem>() {
			@Override
			public void onSuccess(ConfigureItem result, List<ConfigureItem> all) {
				latch.countDown();
			}

			@Override
			public void onFailure(int errorCode) {
				latch.countDown();
			}
		});
		try {
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Reads the store again after either callback or after the 10 second timeout, so the
		// result may still be null.
		return StoreService.getConfigureItem(ConfigureModule.GLOBAL_SEARCH_STATUS);
	}
}
