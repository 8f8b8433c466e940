/*
 * Robolectric tests that drive customer screens from the main tab activity and check what the
 * server-backed jobs show or store. Each test starts from a fresh server rule and from setUp,
 * which empties the local Customer table and opens the tabs with the admin account. Screens are
 * reached by clicking a view and picking up the started activity with open, and async results are
 * awaited by polling a Callable until the expected text or data appears. Some jobs are checked at
 * the data level instead: a second login reads the follow-up feed, and the search engine callback
 * and CustomerService show what the device kept.
 */
package com.garsadex.pocket.customer.activity;

import static com.garsadex.pocket.JobTestSupport.awaitFinished;
import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.visibleTexts;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.customer.activity.CustomerJobsTest.create;
import static com.garsadex.pocket.customer.activity.CustomerJobsTest.openInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.pojo.MapPosition;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.activity.LegWrkMainListActivity;
import com.garsadex.pocket.legwork.activity.LegwrkStatisticsActivity;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.search.callback.SearchCallback;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.search.engine.SearchEngine;
import com.garsadex.pocket.subscribe.SubscribeDetailActivity;
import com.garsadex.pocket.subscribe.SubscribeHelper;
import com.garsadex.pocket.subscribe.model.FollowupNet;
import com.garsadex.pocket.subscribe.model.data.FollowupData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Customer jobs whose data the server keeps or whose screens were blank: nearby customers, the
 * detail page, follow-ups seen by colleagues, the search over the server's customers, a
 * subscription opened before any sync, visit statistics from my legwork.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerServerJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();
	/**
	 * Set again by setUp before each test; the screen tests start from it.
	 */
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		// Empties the local customer table so each test sees only the customers it creates itself.
		DaoProvider.getDao(Customer.class).deleteBuilder().delete();
		tabs = openTabs("admin@garsadex.example", "Admin@123");
	}

	@Test
	public void nearbyListsTheCustomersAroundWithTheirDistance() throws Exception {
		// The second customer is about 0.66 km north and 0.47 km east of the first, roughly 0.8 km
		// away, so it should appear in the nearby list.
		long sid = create("星河贸易", new MapPosition(30.2741, 120.1551, "杭州市西湖区文三路"));
		create("明远科技", new MapPosition(30.2800, 120.1600, "杭州市西湖区教工路"));
		final CustomerInfoActivity info = openInfo(tabs, sid);
		// The tile passes the location the page loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls the whole content view until the address of the stored position is shown,
				// meaning the page has loaded before its tile is clicked.
				return visibleTexts(info.findViewById(android.R.id.content)).contains("杭州市西湖区文三路");
			}
		});
		info.findViewById(R.id.nearly_container).performClick();
		final CustomerNearlyActivity nearby = open(info, CustomerNearlyActivity.class);
		// Rows live in the inner list of the pull-to-refresh view, so texts are read from
		// getRefreshableView rather than from the wrapper.
		final ListView rows = ((com.garsadex.pocket.uin.common.PullListView) nearby.findViewById(R.id.pull)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(rows).contains("明远科技");
			}
		});
		// Checks only that the distance label appears among the rows, not a computed value.
		assertTrue(visibleTexts(rows).contains(nearby.getString(R.string.distance)));
	}

	@Test
	public void detailShowsItsLabelledFieldsAndEachContactOnce() throws Exception {
		// One contact with one mobile, so the detail page must show exactly one contact row.
		Customer.CusContact contact = new Customer.CusContact();
		contact.name = "赵敏";
		contact.mobiles = Arrays.asList("13900000001");
		long sid = create("星河贸易", null, contact);
		CustomerInfoActivity info = openInfo(tabs, sid);
		((ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		// The click above is on the second child of the info page's root layout, which is expected
		// to start the detail activity.
		final CustomerDetailActivity detail = open(info, CustomerDetailActivity.class);
		final LinearLayout contacts = (LinearLayout) detail.findViewById(R.id.container);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(detail.findViewById(R.id.show_detail)).contains("星河贸易");
			}
		});
		// Lets pending work finish after the name first appears, so the contact count below also
		// covers any later refresh that could add a row twice.
		JobTestSupport.settle();
		String shown = visibleTexts(detail.findViewById(R.id.show_detail));
		assertTrue(shown, shown.contains(detail.getString(R.string.customer_name)));
		assertTrue(shown, shown.contains(detail.getString(R.string.customer_create_time)));
		// One stored contact must give one row; drawing the contact again on a second load would
		// make this 2.
		assertEquals(1, contacts.getChildCount());
	}

	@Test
	public void followUpRecordReachesColleaguesFeed() throws Exception {
		// A null position leaves the customer without a location.
		long sid = create("星河贸易", null);
		CustomerInfoActivity info = openInfo(tabs, sid);
		((ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		// The third child of the info page's root layout opens the type chooser.
		CustomerComunicateTypeActivity type = open(info, CustomerComunicateTypeActivity.class);
		assertTrue(visibleTexts(type.findViewById(R.id.item_create_comunicate)).contains(type.getString(R.string.add_comunicate_record_2)));
		type.findViewById(R.id.item_create_comunicate).performClick();
		CreateComunicateActivity record = open(type, CreateComunicateActivity.class);
		((EditText) record.findViewById(R.id.edit_input)).setText("约好周五看样品");
		// The right-hand title button submits the typed record, and the test waits for that screen
		// to finish before switching accounts.
		record.findViewById(R.id.view_title_right).performClick();
		awaitFinished(record);

		// 李娜 sees it among her colleagues' customer follow-ups.
		JobTestSupport.logInOverNet("lina@garsadex.example", "Lina@2024");
		Await feed = new Await();
		FollowupNet.loadFollowupsOfOthers(0, 0, 20, feed);
		// await returns the last collected result, whose data is expected to be the feed page.
		FollowupData data = (FollowupData) feed.await().data;
		// The new record is expected first in the feed, at index 0.
		assertEquals("约好周五看样品", data.records.get(0).getContent());
	}

	@Test
	public void globalSearchFindsCustomersOnlyTheServerHas() throws Exception {
		// Grants the customer permission first; the search must then return a customer that only
		// the server holds.
		JobTestSupport.grant(LegWorkPermission.PermissionType.PERMISSION_CUSTOMER, new Long[] { 10002L }, 10001L);
		// A copy-on-write list because the callback may add results on another thread while
		// waitFor reads it.
		final java.util.List<Customer> found = new java.util.concurrent.CopyOnWriteArrayList<Customer>();
		SearchEngine.search(SearchCategory.CUSTOMER, "云帆", 10, null, new SearchCallback() {
			@Override
			public void onResult(SearchResult result) {
				// Failed or empty results are skipped, so waitFor keeps polling until a result
				// carrying customers arrives.
				if (!result.failed && result.data != null) {
					found.addAll(result.data.customers);
				}
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !found.isEmpty();
			}
		});
		// Besides the name of the first hit, the next check reads the same customer back through
		// CustomerService by id.
		assertEquals("杭州云帆科技有限公司", found.get(0).name);
		// Kept on the device, so the customer opens.
		assertEquals("杭州云帆科技有限公司", CustomerService.getCustomer(501).name);
	}

	@Test
	public void subscriptionOpenedBeforeAnySyncShowsItsDetail() throws Exception {
		SubscribeHelper.subscribe(tabs, 5, 1);
		final SubscribeDetailActivity detail = open(tabs, SubscribeDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// contentEquals is used because getText returns a CharSequence, which need not be
				// a String and would then never equal one.
				return "工作汇报".contentEquals(((TextView) detail.findViewById(R.id.subscribe_detail_name)).getText());
			}
		});
	}

	@Test
	public void myLegworkOpensTheVisitStatistics() throws Exception {
		// The legwork list is started directly from the tabs, and open picks up that started
		// activity.
		tabs.startActivity(new Intent(tabs, LegWrkMainListActivity.class));
		LegWrkMainListActivity legwork = open(tabs, LegWrkMainListActivity.class);
		((ViewGroup) ((ViewGroup) legwork.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		LegwrkStatisticsActivity statistics = open(legwork, LegwrkStatisticsActivity.class);
		// getIntExtra falls back to 0, so a missing type extra fails the check instead of passing
		// by accident.
		assertEquals(2, statistics.getIntent().getIntExtra("type", 0));
	}
}
