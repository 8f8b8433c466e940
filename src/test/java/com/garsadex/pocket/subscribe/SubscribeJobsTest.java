/*
 * Runs the subscription and customer-analysis screens end to end against the server from the
 * StandInServer rule, and each test starts from a tab activity logged in as the admin. The
 * subscription test sends a daily report, switches to a second account and follows the folded
 * subscription row into an account's chat. It then subscribes and unsubscribes an account,
 * checking the count held on the server through subscribedCount. The analysis tests open a day
 * report, a weekly report from a chat card posted over a raw socket, and today's new customers.
 * FollowupFeedJobsTest also uses viewOf, listOf and rows.
 */
package com.garsadex.pocket.subscribe;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.settle;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.customer.vo.CustomerSaveResult;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The subscription accounts list with subscribing, and the customer-analysis daily reports with
 * one day's report.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();
	/**
	 * Reassigned when the subscription test logs in as the second account, so the later steps of
	 * that test run on the new tab activity.
	 */
	private MoaFragmentTabActivity tabs;

	@Before
	public void setUp() throws Exception {
		tabs = openTabs("admin@garsadex.example", "Admin@123");
	}

	static android.widget.ListView listOf(android.view.View root) {
		return viewOf(root, android.widget.ListView.class);
	}

	/** The first view of this type in the tree. */
	static <V extends android.view.View> V viewOf(android.view.View root, Class<V> type) {
		// The search is depth-first and checks each view before its children, taking children in
		// index order, so the topmost match wins. Null means no view in the tree has the type.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				V found = viewOf(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void accountIsSubscribedFromTheListAndUnsubscribedFromItsChat() throws Exception {
		// the admin sends a 日报 through 写日报; 收到的汇报 (account 7, which 李娜 has) tells her, and 消息 folds it into the 订阅号 row
		com.garsadex.pocket.workreport.activity.WrkReportMainListActivity reports = com.garsadex.pocket.notify.activity.NotifyJobsTest
				.openApp(tabs, "工作汇报", com.garsadex.pocket.workreport.activity.WrkReportMainListActivity.class).get();
		// view_title_right opens the write page from the report list, and on the write page the
		// same id submits the report; awaitFinished waits until the write page closes after the
		// submit.
		reports.findViewById(R.id.view_title_right).performClick();
		com.garsadex.pocket.workreport.activity.CreateWorkReportActivity write = open(reports,
				com.garsadex.pocket.workreport.activity.CreateWorkReportActivity.class);
		((android.widget.EditText) write.findViewById(R.id.et_report_content)).setText("完成了接口联调");
		write.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(write);
		// The report was sent as the admin; this second account must now receive the notice
		// through its received-reports account.
		tabs = openTabs("lina@garsadex.example", "Lina@2024");
		final android.widget.ListView folders = (android.widget.ListView) tabs.getSupportFragmentManager()
				.findFragmentByTag("MESSAGE").getView().findViewById(android.R.id.list);
		// A one-element array because the anonymous Callable can only use final locals. It holds
		// the index of the folded row among the visible children, or -1 while none matches.
		final int[] folded = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.visibleTexts(folders);
				for (int i = 0; i < folders.getChildCount(); i++) {
					String row = JobTestSupport.visibleTexts(folders.getChildAt(i));
					// A match overwrites the index and anything else keeps it, so the last
					// matching child wins.
					folded[0] = row.startsWith("[订阅号,") && row.contains("收到的汇报:王建国发来了日报") ? i : folded[0];
				}
				return folded[0] >= 0;
			}
		});
		// performItemClick takes an adapter position, so the visible child index is offset by
		// getFirstVisiblePosition; the same holds for the account row clicked below.
		folders.performItemClick(folders.getChildAt(folded[0]), folders.getFirstVisiblePosition() + folded[0], 0);
		final Activity numbers = open(tabs, com.garsadex.pocket.IM.activity.subscriptonnumber.SubscriptionNumberActivity.class);
		// the page's 收到的汇报 row opens the account's chat, which shows what it wrote
		final android.widget.ListView accounts = listOf(numbers.getWindow().getDecorView());
		final int[] told = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JobTestSupport.visibleTexts(numbers.getWindow().getDecorView());
				for (int i = 0; i < accounts.getChildCount(); i++) {
					told[0] = JobTestSupport.visibleTexts(accounts.getChildAt(i)).contains("王建国发来了日报") ? i : told[0];
				}
				return told[0] >= 0;
			}
		});
		accounts.performItemClick(accounts.getChildAt(told[0]), accounts.getFirstVisiblePosition() + told[0], 0);
		final Activity said = open(numbers, com.garsadex.pocket.IM.activity.refact.MoaChatActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(said.getWindow().getDecorView()).contains("王建国发来了日报");
			}
		});
		said.finish();
		// On the subscription-number page view_title_right starts SubscribeMainActivity, which is
		// built next from the recorded intent.
		numbers.findViewById(R.id.view_title_right).performClick();
		org.robolectric.android.controller.ActivityController<SubscribeMainActivity> shown = Robolectric.buildActivity(
				SubscribeMainActivity.class, nextStarted(numbers)).setup();
		final SubscribeMainActivity main = shown.get();
		// subscribed accounts under 已订阅, then the others under 未订阅, each with its description
		final android.view.ViewGroup list = viewOf(main.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The exact string fixes order and grouping: four subscribed accounts with their
				// descriptions, then the 未订阅 (not subscribed) header before the only unsubscribed
				// account. rows prints a header only where its section view is shown.
				return rows(list).equals("[已订阅 系统通知 企业的系统消息, 应用通知 应用中心的消息, 沟通助手 未读与回执提醒, "
						+ "收到的汇报 同事发给你的汇报, 未订阅 工作汇报 同事的日报周报]");
			}
		});
		// The reports account (工作汇报) starts unsubscribed.
		android.view.View unsubscribed = list.getChildAt(4);
		// Subscribing goes to the server, which keeps it; a new sync shows one more subscribed.
		final int before = subscribedCount();
		// Child 4 is the fifth row, the only one under 未订阅 in the list just asserted.
		unsubscribed.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return subscribedCount() == before + 1;
			}
		});
		// Once subscribed, the account's public-account chat opens (the account came with the roster).
		Intent chat = JobTestSupport.awaitStarted(main);
		assertEquals(com.garsadex.pocket.IM.activity.refact.MoaChatActivity.class.getName(), chat.getComponent().getClassName());
		com.garsadex.pocket.roster.pojo.Contact account = chat.getParcelableExtra("entity");
		// The chat gets the account as a Contact parcel under "entity", typed as a subscription,
		// and "from_activity" names the page that opened it.
		assertEquals(com.garsadex.pocket.roster.pojo.PidType.SUBSCRIPTION, account.pidType);
		assertEquals(SubscribeMainActivity.class.getName(), chat.getStringExtra("from_activity"));

		// back from the chat, the page lists 工作汇报 under 已订阅
		shown.pause().stop();
		// The page is paused and stopped before the chat is built, and restarted only after the
		// chat is destroyed, as when going into the chat and back. The wait below therefore
		// depends on the page refreshing its list when it resumes.
		org.robolectric.android.controller.ActivityController<com.garsadex.pocket.IM.activity.refact.MoaChatActivity> opened =
				Robolectric.buildActivity(com.garsadex.pocket.IM.activity.refact.MoaChatActivity.class, chat).setup();
		opened.get().onBackPressed();
		// onBackPressed must finish the chat; the page behind it comes back only after that.
		assertTrue(opened.get().isFinishing());
		opened.pause().stop().destroy();
		shown.restart().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The same rows as before, except 工作汇报 now sits with the subscribed accounts and
				// the 未订阅 header is gone.
				return rows(list).equals("[已订阅 系统通知 企业的系统消息, 应用通知 应用中心的消息, 沟通助手 未读与回执提醒, "
						+ "收到的汇报 同事发给你的汇报, 工作汇报 同事的日报周报]");
			}
		});

		// 收到的汇报's person icon in its chat (opened from its row) opens the subscription's page, which unsubscribes it.
		list.getChildAt(3).performClick();
		// The tap on child 3, the fourth subscribed row, received reports, started this chat.
		com.garsadex.pocket.IM.activity.refact.MoaChatActivity talk = open(main,
				com.garsadex.pocket.IM.activity.refact.MoaChatActivity.class);
		settle();
		talk.findViewById(R.id.chat_title_right_image).performClick();
		final SubscribeDetailActivity page = open(talk, SubscribeDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the status shows the has_subscribe text, so the button pressed next
				// acts on an account that is subscribed.
				return page.getString(R.string.has_subscribe).equals(
						((android.widget.TextView) page.findViewById(R.id.subscribe_detail_status)).getText().toString());
			}
		});
		page.findViewById(R.id.subscribe_detail_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Back at the count taken before subscribing, which shows that the detail page's
				// button removed the subscription on the server.
				return subscribedCount() == before;
			}
		});
	}

	/** The rows the page lays out: the group's header where shown, the title and the description. */
	static String rows(android.view.ViewGroup list) {
		JobTestSupport.visibleTexts(list.getRootView());
		java.util.List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View row = list.getChildAt(i);
			// The header text is read for every row but added only where the row's section view is
			// shown, so each group's header appears once.
			String header = ((android.widget.TextView) row.findViewById(R.id.txt_header)).getText() + " ";
			rows.add((row.findViewById(R.id.section).isShown() ? header : "")
					+ ((android.widget.TextView) row.findViewById(R.id.txt_title)).getText() + " "
					+ ((android.widget.TextView) row.findViewById(R.id.txt_content)).getText());
		}
		// List.toString gives the bracketed, comma-separated form that the assertions compare
		// against.
		return rows.toString();
	}

	/**
	 * Asks the server directly through getSubscribeLineNet and counts entries with subscribeState
	 * 1 in both bootedList and unbootedList, so an account counts by its state whichever list
	 * holds it.
	 */
	private static int subscribedCount() {
		ResultCallback.CallbackResult<com.garsadex.pocket.subscribe.vo.SubscribeLineRspVo> net =
				com.garsadex.pocket.subscribe.model.SubscribeService.getSubscribeLineNet(null);
		int n = 0;
		for (com.garsadex.pocket.subscribe.vo.SubscribeLineVo vo : net.data.bootedList) {
			n += vo.subscribeState == 1 ? 1 : 0;
		}
		for (com.garsadex.pocket.subscribe.vo.SubscribeLineVo vo : net.data.unbootedList) {
			n += vo.subscribeState == 1 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void analysisDaysOpenADayReport() throws Exception {
		tabs.startActivity(new Intent(tabs, CusAnalysisListActivity.class));
		CusAnalysisListActivity days = open(tabs, CusAnalysisListActivity.class);
		final android.widget.ListView list = listOf(days.getWindow().getDecorView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least one real row beyond the header and footer views; the click
				// then goes to the first real row, at adapter position getHeaderViewsCount.
				return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		});
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		open(days, CusAnalysisInfoActivity.class);
		settle();
		// The histogram page is only opened and settled, so this step checks only that it opens.
		tabs.startActivity(new Intent(tabs, NewlyHistogramActivity.class));
		open(tabs, NewlyHistogramActivity.class);
		settle();
	}

	/** 李娜's own client, signed in with a ticket the server issued, posts a message with this card to the admin. */
	private void linaPostsCard(String typeinfo, String json) throws Exception {
		server.ServerState state = server.get().getState();
		// A separate client on its own socket to the server's port, so the card reaches the app
		// through the server as a message from another user.
		java.net.Socket lina = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), server.get().getPort());
		try {
			java.io.DataOutputStream out = new java.io.DataOutputStream(lina.getOutputStream());
			java.io.DataInputStream in = new java.io.DataInputStream(lina.getInputStream());
			com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq verify = new com.garsadex.pocket.protobuf.PB_AthVerifyTicketReq();
			verify.pid = 10002L;
			// The same pid names the user being verified and selects the ticket's owner, so the
			// two agree.
			verify.ticket = com.squareup.wire.ByteString.of(state.issueTicket(state.user(10002L)).value.getBytes("UTF-8"));
			new com.garsadex.pocket.common.protocol.Packet((short) 2, com.garsadex.pocket.common.codes.ActionCodes.VERIFY_TICKET, 1, 0,
					verify.toByteArray()).write(out);
			// The reply is read before the next packet is written, and its content is ignored.
			com.garsadex.pocket.common.protocol.Packet.read(in);
			com.garsadex.pocket.protobuf.PB_Attachment card = new com.garsadex.pocket.protobuf.PB_Attachment();
			card.type = 10001;
			card.typeinfo = com.squareup.wire.ByteString.of(typeinfo.getBytes("UTF-8"));
			card.value = com.squareup.wire.ByteString.of(json.getBytes("UTF-8"));
			com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq post = new com.garsadex.pocket.protobuf.PB_ImPostUserMsgReq();
			post.msg = new com.garsadex.pocket.protobuf.PB_ImUserMessage();
			post.msg.to_pid = 10001L;
			// The one attachment carries typeinfo as the card kind and the JSON as its value;
			// to_pid 10001 addresses the message to the admin.
			post.msg.atts = java.util.Arrays.asList(card);
			new com.garsadex.pocket.common.protocol.Packet((short) 4, com.garsadex.pocket.common.codes.ActionCodes.IM_POST_USER_MSG, 2, 0,
					post.toByteArray()).write(out);
			com.garsadex.pocket.common.protocol.Packet.read(in);
		} finally {
			// The socket is closed even when a write or read throws.
			lina.close();
		}
	}

	@Test
	public void weeklyAnalysisCardOpensLastWeeksReport() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The chat is started from this contact, so the test waits until pid 10002 is in
				// the local contacts.
				return com.garsadex.pocket.roster.service.ContactService.getContact(10002L) != null;
			}
		});
		new com.garsadex.pocket.IM.ChatLauncher().startContactChat(tabs, com.garsadex.pocket.roster.service.ContactService.getContact(10002L));
		com.garsadex.pocket.IM.activity.refact.MoaChatActivity chat = open(tabs, com.garsadex.pocket.IM.activity.refact.MoaChatActivity.class);
		// The card is found later by this JSON: the message whose first content text equals it is
		// the card.
		final String json = "{\"timeType\":\"customerWeekStatistics\"}";
		linaPostsCard("customerAnalysis", json);
		final android.widget.ListView list = (android.widget.ListView) chat.findViewById(android.R.id.list);
		final int[] at = {-1};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object m = list.getAdapter().getItem(i);
					if (m instanceof com.garsadex.pocket.IM.pojo.IMBaseChatMessage && ((com.garsadex.pocket.IM.pojo.IMBaseChatMessage) m).contents != null
							&& json.equals(((com.garsadex.pocket.IM.pojo.IMBaseChatMessage) m).contents.get(0).text)) {
						// The last matching message wins, since later matches overwrite the index.
						at[0] = i;
					}
				}
				return at[0] >= 0;
			}
		});
		// getView builds a fresh row view for that position, so the card's click runs without
		// depending on which rows are laid out.
		list.getAdapter().getView(at[0], null, list).performClick();
		final CusAnalysisInfoActivity report = open(chat, CusAnalysisInfoActivity.class);
		CdaIntentData data = (CdaIntentData) report.getIntent().getSerializableExtra("data");
		java.util.Calendar monday = DateUtils.getDay(System.currentTimeMillis());
		monday.setFirstDayOfWeek(java.util.Calendar.MONDAY);
		// With Monday as the first day of the week, setting DAY_OF_WEEK moves back to this week's
		// Monday. On a Sunday that is six days earlier, not the next day.
		monday.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
		// dateType 2 marks a weekly report; the day report in the last test uses 1.
		assertEquals(2, data.dateType);
		assertEquals(monday.getTimeInMillis(), data.endTime);
		monday.add(java.util.Calendar.WEEK_OF_YEAR, -1);
		// Start is the Monday one week before the end, so the card opens the full previous week,
		// Monday to Monday.
		assertEquals(monday.getTimeInMillis(), data.startTime);
		// The title shows the week that begins at startTime, formatted by DateUtils.formatWeek.
		assertEquals(DateUtils.formatWeek(data.startTime), ((android.widget.TextView) report.findViewById(R.id.view_title_center)).getText().toString());
		// The report shows its week's counts.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(report.getWindow().getDecorView()).contains(report.getString(R.string.week_newly_cus));
			}
		});
	}

	@Test
	public void customerCreatedTodayIsInTodaysNewCustomers() throws Exception {
		Customer c = new Customer();
		c.name = "今日新建客户";
		c.contacts = new ArrayList<Customer.CusContact>();
		Await await = new Await();
		CustomerService.createCustomer(c, false, await);
		// A positive sid shows the server stored the customer before the report is opened.
		assertTrue(((CustomerSaveResult) await.await().data).sid > 0);
		// Today's report, with the data the day list gives a day's row.
		CdaIntentData data = new CdaIntentData();
		data.dateType = 1;
		// date and startTime are both today's day from DateUtils.getDay, and endDate and endTime
		// are both exactly 24 hours later.
		data.date = data.startTime = DateUtils.getDay(System.currentTimeMillis()).getTimeInMillis();
		data.endDate = data.endTime = data.startTime + 24L * 3600 * 1000;
		// Built directly with the "data" extra, skipping the day list, which the other test
		// already covers.
		CusAnalysisInfoActivity report = Robolectric.buildActivity(CusAnalysisInfoActivity.class,
				new Intent(tabs, CusAnalysisInfoActivity.class).putExtra("data", data)).setup().get();
		settle();
		// container_center_left opens NewlyListActivity, the new customers for the report's range.
		report.findViewById(R.id.container_center_left).performClick();
		NewlyListActivity newly = open(report, NewlyListActivity.class);
		final android.widget.ListView list = listOf(newly.getWindow().getDecorView());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					// The match needs both the CustomerLineVo type and the name, so other kinds of
					// items in the adapter are skipped.
					if (item instanceof CustomerLineVo && "今日新建客户".equals(((CustomerLineVo) item).name)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
