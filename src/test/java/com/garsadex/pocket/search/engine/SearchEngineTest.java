/*
 * setUp empties the Customer table and inserts five matching customers plus one that does not
 * match, each with its own createTime. search calls SearchEngine.search and blocks for up to ten
 * seconds on a latch until the first callback arrives. Passing the previous result as last is what
 * carries paging forward. No session is opened, so the engine is expected to report LOCAL_ONLY
 * mode.
 */
package com.garsadex.pocket.search.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.customer.dao.CustomerDaoImpl;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.callback.SearchCallback.SearchResult;
import com.garsadex.pocket.search.category.SearchCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Global search paging through the customer dispatcher's local store, while the session is not
 * connected (local search only): each page continues at the previous page's nextId, a short page
 * ends paging, and a new keyword starts again from the first page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {

	@Before
	public void setUp() throws Exception {
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		List<Customer> customers = new ArrayList<Customer>();
		// The server ids run from 101 to 105 with createTime rising from 1000 to 5000 ms; the
		// non-matching customer has id 200 and time 9000.
		for (int i = 1; i <= 5; i++) {
			Customer c = new Customer();
			c.serverId = 100 + i;
			c.name = "华东客户" + i;
			c.createTime = i * 1000L;
			customers.add(c);
		}
		Customer other = new Customer();
		other.serverId = 200;
		other.name = "西部代理";
		other.createTime = 9000L;
		customers.add(other);
		CustomerDaoImpl.dao.batchInsertOrUpdate(customers);
	}

	private static List<SearchResult> search(SearchCategory category, String keyword, int limit, SearchResult last)
			throws InterruptedException {
		final List<SearchResult> results = new ArrayList<SearchResult>();
		final CountDownLatch latch = new CountDownLatch(1);
		SearchEngine.search(category, keyword, limit, last, new SearchCallback() {
			@Override
			public void onResult(SearchResult result) {
				results.add(result);
				latch.countDown();
			}
		});
		// The test fails if no result arrives within ten seconds; the latch opens on the first
		// callback.
		assertTrue(latch.await(10, TimeUnit.SECONDS));
		return results;
	}

	@Test
	public void pagesContinueFromNextIdUntilAShortPage() throws Exception {
		// Traced: the first page with limit 2 returns 105 and then 104 (the newest first). It
		// starts at 0, gives nextId 2, and has loadState 0 while the page is full.
		SearchResult first = search(SearchCategory.CUSTOMER, "客户", 2, null).get(0);
		assertFalse(first.failed);
		assertEquals(SearchCallback.Mode.LOCAL_ONLY, first.mode);
		assertEquals(0, first.startId);
		assertEquals(2, first.nextId);
		assertEquals(0, first.loadState);
		assertEquals(2, first.data.customerLines.size());
		// newest first
		assertEquals(105, first.data.customerLines.get(0).serverId);

		// Passing first carries its nextId as the new start, so this page spans 2 to 4 and begins
		// at 103.
		SearchResult second = search(SearchCategory.CUSTOMER, "客户", 2, first).get(0);
		assertEquals(2, second.startId);
		assertEquals(4, second.nextId);
		assertEquals(0, second.loadState);
		assertEquals(103, second.data.customerLines.get(0).serverId);

		// The keyword now has a trailing space but still continues from the second page's nextId.
		// Only 101 is left, a page shorter than the limit, so loadState turns to 1.
		SearchResult third = search(SearchCategory.CUSTOMER, "客户 ", 2, second).get(0);
		assertEquals(4, third.startId);
		assertEquals(1, third.data.customerLines.size());
		assertEquals(101, third.data.customerLines.get(0).serverId);
		assertEquals(1, third.loadState);
	}

	@Test
	public void aNewKeywordStartsAgainFromTheFirstPage() throws Exception {
		SearchResult first = search(SearchCategory.CUSTOMER, "客户", 2, null).get(0);
		// A different keyword with first passed in starts again at 0 and finds the single match,
		// 200. That short page gives loadState 1.
		SearchResult other = search(SearchCategory.CUSTOMER, "代理", 2, first).get(0);
		assertEquals(0, other.startId);
		assertEquals(1, other.data.customerLines.size());
		assertEquals(200, other.data.customerLines.get(0).serverId);
		assertEquals(1, other.loadState);

		// No match is not a failure: the page is empty and loadState is 1.
		SearchResult none = search(SearchCategory.CUSTOMER, "北方", 2, null).get(0);
		assertFalse(none.failed);
		assertEquals(0, none.data.customerLines.size());
		assertEquals(1, none.loadState);
	}

	/** Tasks are searched on the server only: with no session the search fails. */
	@Test
	public void aServerOnlyCategoryFailsWhileNotConnected() throws Exception {
		SearchResult r = search(SearchCategory.TASK, "客户", 2, null).get(0);
		assertTrue(r.failed);
		// The keyword is echoed back on the failed result, so the caller can tell which query
		// failed.
		assertEquals("客户", r.keyword);
	}
}
