/*
 * Walks the colleagues' follow-up feed the way a user does. After logging in, it starts the
 * subscription page from the tab activity, waits for the account list, taps the first account and
 * checks that the feed shows two entries with the visit first. Tapping the visit must then start
 * LegWrkDetailActivity with that visit's server id. Robolectric only records started intents, so
 * each step builds the next activity from the intent the previous one started.
 */
package com.garsadex.pocket.subscribe;

import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.legwork.activity.LegWrkDetailActivity;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The colleagues' follow-up feed, opened from the subscription accounts as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowupFeedJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Test
	public void customerFollowupsOfColleaguesAreListedNewestFirstAndOpen() throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup().get();
		tabs.startActivity(new Intent(tabs, SubscribeMainActivity.class));
		// Building from the recorded intent gives the page the same extras the app passed when it
		// started it.
		final SubscribeMainActivity main = Robolectric.buildActivity(SubscribeMainActivity.class, nextStarted(tabs)).setup().get();
		final android.support.v7.widget.RecyclerView accounts = SubscribeJobsTest.viewOf(main.getWindow().getDecorView(),
				android.support.v7.widget.RecyclerView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first row starts with the 已订阅 (subscribed) header only once the accounts
				// have arrived from the server and been laid out.
				return SubscribeJobsTest.rows(accounts).startsWith("[已订阅 系统通知 ");
			}
		});

		// The subscribed account 1 opens the customer follow-ups of the others: a visit and a talk.
		accounts.getChildAt(0).performClick();
		Intent opened = nextStarted(main);
		assertEquals(ComRecordNewsActivity.class.getName(), opened.getComponent().getClassName());
		final ComRecordNewsActivity feed = Robolectric.buildActivity(ComRecordNewsActivity.class, opened).setup().get();
		final ListView rows = SubscribeJobsTest.listOf(feed.getWindow().getDecorView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for both the count and the second row's text makes sure the full answer
				// is shown, not a partial list.
				return rows.getAdapter().getCount() == 2 && ((String) rows.getAdapter().getItem(1)).endsWith("电话沟通报价, 客户下周答复");
			}
		});
		assertTrue(((String) rows.getAdapter().getItem(0)).endsWith("上门拜访, 演示产品"));

		// The visit opens its detail.
		rows.performItemClick(null, 0, 0);
		Intent detail = awaitStarted(feed);
		assertEquals(LegWrkDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The visit row must pass its server id, 9101, to the detail page as the long extra
		// "serverid".
		assertEquals(9101L, detail.getLongExtra("serverid", 0));
		feed.finish();
		main.finish();
	}
}
