/*
 * Each test logs in and seeds items of one kind through that module's own service or screen. It
 * then calls search, which opens SearchMainActivity on a category, types a word, waits until one
 * expected text is drawn, and returns the flattened visible texts from SearchJobsTest.shown. The
 * other seeded items are asserted on that same snapshot, so the waited-for text should arrive
 * together with them. Done adapts ResultCallback2 answers to an Await, so a service call can be
 * awaited and checked through ok().
 */
package com.garsadex.pocket.search.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.sender.GroupMessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.MessageSender;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.cloud.net.CloudDiskNet;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.Await;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.expenses.vo.PurchaseTypeVo;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.legwork.activity.LegworkJobsTest;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.schedule.activity.ScheduleCreateActivity;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Global search in each of its other sources: colleagues, customers, chat messages, cloud files
 * and field visits; the items holding the word are listed, the others are not.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSourcesJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** searches word in category on the search screen; returns what it lists once found shows */
	private static String search(SearchCategory category, String word, final String found) throws Exception {
		// The category travels as the target_search extra by its enum name. setup() takes the
		// activity through creation and resume before the word is typed.
		Intent it = new Intent(MoaApplication.getInstance(), SearchMainActivity.class);
		it.putExtra("target_search", category.name());
		final SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, it).setup().get();
		((EditText) search.findViewById(R.id.edit_search_input)).setText(word);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SearchJobsTest.shown(search).contains(found);
			}
		});
		return SearchJobsTest.shown(search);
	}

	@Test
	public void colleaguesAreFoundByName() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		// Waits on the searched name itself, then checks that another colleague's name is absent,
		// so the roster is really filtered.
		String shown = search(SearchCategory.ROSTER, "李娜", "李娜");
		assertFalse(shown.contains("张伟"));
	}

	@Test
	public void customersAreFoundByName() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		for (String name : new String[] { "星河贸易", "星河物流", "明远科技" }) {
			Customer c = new Customer();
			c.name = name;
			c.contacts = new ArrayList<Customer.CusContact>();
			// Each create is awaited before the next starts, so all three customers exist before
			// the search; isError set on the answer fails the test.
			Await await = new Await();
			CustomerService.createCustomer(c, false, await);
			assertFalse(await.await().isError);
		}
		// Waits on the second matching name, then expects the first matching name to be listed and
		// the non-matching customer not to be.
		String shown = search(SearchCategory.CUSTOMER, "星河", "星河物流");
		assertTrue(shown.contains("星河贸易"));
		assertFalse(shown.contains("明远科技"));
	}

	@Test
	public void sentChatAndGroupMessagesAreFound() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		Contact lina = new Contact();
		// A Contact that carries only server id 10002 addresses the one-to-one messages; two of
		// the three texts hold the search word.
		lina.serverId = 10002L;
		for (String text : new String[] { "明天上午十点开会", "会议室改到三楼", "午饭一起吃" }) {
			assertEquals(SendStatus.SUCCESS, new MessageSender().send(
					ChatMessageFactory.createMessage(text, lina, IMContentType.TXT, null), null));
		}
		// syncStructure must return 0 before group 2 is read from GroupManager for the group
		// message.
		assertEquals(0, StructureService.syncStructure());
		Group sales = GroupManager.dao.getGroup(2L);
		assertEquals(SendStatus.SUCCESS, new GroupMessageSender().send(
				ChatMessageFactory.createGroupMessage("销售部下午开会", sales, IMContentType.TXT), null));
		// Waits until the group's name shows as a hit, then expects the one-to-one chat's contact
		// name as well, and no text from the message without the word.
		String shown = search(SearchCategory.IM, "开会", sales.name);
		assertTrue(shown, shown.contains("李娜"));
		assertFalse(shown.contains("午饭"));
	}

	@Test
	public void aFoundMessageWithAServerIdPastTheIntRangeOpensItsChatAtIt() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		assertEquals(0, StructureService.syncStructure());
		// These messages are built but not sent; they are saved directly into the local message
		// stores, one for the chat and one for the group.
		com.garsadex.pocket.IM.pojo.IMUserChatMessage m = ChatMessageFactory.createMessage("周五团建去爬山",
				ContactService.getContact(10002), IMContentType.TXT, null).message;
		// The server ids lie above Integer.MAX_VALUE (2147483647); 3000000000 would wrap negative
		// if cut to an int, so the targetSid check shows whether the full long survives.
		m.msgServerId = m.orderBy = 3000000000L;
		m.sendStatus = SendStatus.SUCCESS;
		com.garsadex.pocket.IM.cache.ChatMessageDao.INSTANCE.save(m);
		com.garsadex.pocket.IM.pojo.IMGroupChatMessage g = ChatMessageFactory.createGroupMessage("团建费用已报",
				GroupManager.dao.getGroup(2L), IMContentType.TXT).message;
		g.msgServerId = g.orderBy = 3000000001L;
		g.sendStatus = SendStatus.SUCCESS;
		com.garsadex.pocket.IM.cache.GroupChatMessageDao.GroupMessageCounter.saveGroupChat(g);
		Intent it = new Intent(MoaApplication.getInstance(), SearchMainActivity.class).putExtra("target_search", SearchCategory.IM.name());
		final SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, it).setup().get();
		((EditText) search.findViewById(R.id.edit_search_input)).setText("团建");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SearchJobsTest.shown(search).contains("团建费用已报");
			}
		});
		// a tap on each hit opens its chat located at that message
		for (com.garsadex.pocket.IM.pojo.IMBaseChatMessage hit : Arrays.asList(m, g)) {
			android.view.ViewGroup list = (android.view.ViewGroup) search.findViewById(R.id.recycler_view);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (JobTestSupport.visibleTexts(list.getChildAt(i)).contains(hit.getText())) {
					list.getChildAt(i).performClick();
				}
			}
			assertEquals(hit.msgServerId, org.robolectric.Shadows.shadowOf(search).getNextStartedActivity().getLongExtra("targetSid", 0));
		}
	}

	@Test
	public void cloudFilesAreFoundByName() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		for (String name : new String[] { "合同模板", "合同归档", "产品图片" }) {
			Cloud c = new Cloud();
			c.name = name;
			c.cloudType = Cloud.CloudType.DIR;
			// Each folder create is awaited in turn, and its answer must not be an error.
			Await await = new Await();
			CloudDiskNet.createCloud(c, await);
			assertFalse(await.await().isError);
		}
		String shown = search(SearchCategory.CLOUD, "合同", "合同归档");
		assertTrue(shown.contains("合同模板"));
		assertFalse(shown.contains("产品图片"));
	}

	@Test
	public void fieldVisitsAreFoundByContent() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		for (String content : new String[] { "拜访星河贸易", "拜访明远科技" }) {
			LegworkJobsTest.visit(content);
		}
		// Waits on the matching visit, then checks that the other visit's customer text is not
		// listed.
		String shown = search(SearchCategory.LEGWORK, "星河", "拜访星河贸易");
		assertFalse(shown.contains("明远"));
	}

	/** waits for a ResultCallback2 answer; fails on an error */
	private static final class Done<T> implements ResultCallback2<T> {
		final Await await = new Await();

		public void onSuccess(T result, List<T> list) {
			// Success drops the result and the list and hands Await a result whose isError is left
			// unset, which ok() accepts.
			await.onResult(new ResultCallback.CallbackResult<T>());
		}

		public void onFailure(int errorCode) {
			// A failure keeps its error code on the result, so a failed ok() can be traced back to
			// that code.
			ResultCallback.CallbackResult<T> r = new ResultCallback.CallbackResult<T>();
			r.isError = true;
			r.errorCode = errorCode;
			await.onResult(r);
		}

		void ok() throws Exception {
			assertFalse(await.await().isError);
		}
	}

	@Test
	public void expenseReportsAreFoundByTitle() throws Exception {
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		// The roster sync comes first so that ContactService.getContact can return contacts 10002
		// and 10003 for the approval submission. That submission is awaited before any expense is
		// created.
		assertEquals(0, StructureService.syncStructure());
		Done<ApprovalStepVo> steps = new Done<ApprovalStepVo>();
		ApprovalSubmitter.submit(new ArrayList<Long>(), 0, Arrays.asList(ContactService.getContact(10002)),
				ContactService.getContact(10003), steps);
		steps.ok();
		for (String title : new String[] { "三月差旅报销", "四月差旅报销", "办公用品" }) {
			Expense e = new Expense();
			e.title = title;
			// Each expense totals 120 and has one line of 120, so the total equals the sum of its
			// lines.
			e.totalAmount = 120;
			PurchaseLineVo line = new PurchaseLineVo();
			line.serverId = 1;
			line.type = new PurchaseTypeVo();
			line.type.name = "交通";
			line.money = 120;
			// The view-object line is turned into Expense.lines through LineUtils.toDtoList.
			e.lines = PurchaseLineVo.LineUtils.toDtoList(Arrays.asList(line));
			Done<Expense> created = new Done<Expense>();
			ExpenseService.create(e, created);
			created.ok();
		}
		String shown = search(SearchCategory.EXPENSE, "差旅", "四月差旅报销");
		assertTrue(shown.contains("三月差旅报销"));
		assertFalse(shown.contains("办公用品"));
	}

	@Test
	public void tasksAndReportsAreFoundByTheirContent() throws Exception {
		JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		for (String content : new String[] { "整理季度报表", "准备客户演示" }) {
			Task t = new Task();
			t.taskContent = content;
			// Each task gets a single head contact, wrapped from roster entry 10002.
			t.headContacts = new ArrayList<SimpleContact>(Arrays.asList(new SimpleContact(ContactService.getContact(10002))));
			JobTestSupport.Wait created = new JobTestSupport.Wait();
			TaskService.createTaskWithParent(t, created);
			assertFalse(created.get().isError);
		}
		for (String content : new String[] { "季度报表已交财务", "拜访了两家客户" }) {
			WrkReport r = new WrkReport();
			// Both reports are daily and dated now; each submit is awaited before the next.
			r.reportType = WrkReport.ReportType.DAILY;
			r.reportDate = System.currentTimeMillis();
			r.content = content;
			JobTestSupport.Wait sent = new JobTestSupport.Wait();
			WrkReportService.submit(r, sent);
			assertFalse(sent.get().isError);
		}
		// The same word is searched in two categories, and each search waits on its own hit. Each
		// must leave out the other item seeded for that category.
		assertFalse(search(SearchCategory.TASK, "季度", "整理季度报表").contains("准备客户演示"));
		assertFalse(search(SearchCategory.WORK_REPORT, "季度", "季度报表已交财务").contains("拜访了两家客户"));
	}

	@Test
	public void schedulesAreFoundByTheirContent() throws Exception {
		JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		for (String content : new String[] { "产品周会", "月度复盘" }) {
			// Each schedule goes through the create screen. The content is typed and a member is
			// set as the chooser's result. A new intent with has_choose_type 1 then hands that
			// member to the screen, and the right title button submits the schedule.
			ActivityController<ScheduleCreateActivity> screen = Robolectric.buildActivity(ScheduleCreateActivity.class).setup();
			final ScheduleCreateActivity create = screen.get();
			((EditText) create.findViewById(R.id.et_content)).setText(content);
			// 李娜 comes back from the member chooser
			MoaApplication.getInstance().getContactSelection().setSelectedContacts(Arrays.asList(ContactService.getContact(10002)));
			screen.newIntent(new Intent(create, ScheduleCreateActivity.class).putExtra("has_choose_type", 1));
			// Submitting before allMemberIds is filled would leave the schedule without its
			// member.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !create.allMemberIds.isEmpty();
				}
			});
			create.findViewById(R.id.view_title_right).performClick();
			JobTestSupport.awaitStarted(create);
		}
		assertFalse(search(SearchCategory.SCHEDULE, "周会", "产品周会").contains("月度复盘"));
	}

	@Test
	public void salesOpportunitiesAreFoundByName() throws Exception {
		JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		// One customer is created first, and its id links both opportunities; only the one whose
		// name holds the word should be listed.
		long customer = com.garsadex.pocket.customer.activity.CustomerJobsTest.create("星河贸易", null);
		for (String name : new String[] { "星河贸易年度采购", "明远科技扩容" }) {
			com.garsadex.pocket.salesopp.pojo.SalesOpp opp = new com.garsadex.pocket.salesopp.pojo.SalesOpp();
			opp.content = name;
			opp.custSid = customer;
			JobTestSupport.Wait saved = new JobTestSupport.Wait();
			com.garsadex.pocket.salesopp.service.SalesOppService.save(opp, saved);
			assertFalse(saved.get().isError);
		}
		assertFalse(search(SearchCategory.SALES_OPP, "采购", "星河贸易年度采购").contains("明远科技扩容"));
	}

	@Test
	public void colleaguesAreFoundOfflineInTheStoredRoster() throws Exception {
		JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		// the device loses its network; the session goes with it
		com.garsadex.pocket.connect.ConnectManager.getInstance().disconnect();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) MoaApplication.getInstance()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		Intent it = new Intent(MoaApplication.getInstance(), SearchMainActivity.class);
		final SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, it).setup().get();
		MoaApplication.getInstance().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		((EditText) search.findViewById(R.id.edit_search_input)).setText("张伟");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits on the department text drawn with the colleague's row. The offline tip
				// must also show, and the other colleague must not.
				return SearchJobsTest.shown(search).contains("研发部");
			}
		});
		String shown = SearchJobsTest.shown(search);
		assertTrue(shown, shown.contains("张伟") && shown.contains(search.getString(R.string.search_offline_tip)));
		assertFalse(shown.contains("李娜"));
	}
}
