/*
 * Drives the app centre end to end against a fresh server per test. Each test logs in as the admin
 * through the real login screens, opens the tab screen on tab index 1, and waits until the
 * RecyclerView's adapter lists 公司官网 before acting. Later steps either tick rows of the app
 * manager's list, built one by one through the adapter's getView, or build the app's screens
 * directly. The results are then read from the local AppDao store, from the intents Robolectric
 * records as started, or from the URLs the web views load. Server answers arrive asynchronously,
 * so almost every check is a waitFor poll that keeps idling the main looper.
 */
package com.garsadex.pocket.app.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.app.b.AppOperator;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.app.dao.AppDao;
import com.garsadex.pocket.app.pojo.App;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.ui.common.WebBrowserActivity;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.expenses.activity.CreateExpensesActivityTest;
import com.garsadex.pocket.expenses.pojo.Expense;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.service.ExpenseServiceTest;
import com.garsadex.pocket.expenses.service.ExpenseStats;
import com.garsadex.pocket.expenses.vo.PurchaseLineVo;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.task.service.TaskService;
import com.garsadex.pocket.workattendance.data.WaUnNormalData;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app centre from the start: the APP tab syncs my apps from the server and opens one, the app
 * manager opens and closes apps, a web app's page and a third-party app's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCentreJobsTest {

	/**
	 * Starts the server before each test and points the app at its port; tests reach it through
	 * server.get(), for example to refuse an action.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in through the login screen; returns the screen it opened next. */
	private static Intent logIn() throws Exception {
		// The returned intent is the one the login screen started after the login, with any
		// re-opened login screen skipped. It is passed to the tab screen so that screen starts as
		// it would after a real login.
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return started;
	}

	/**
	 * Keeps list order, and is used only for contains checks.
	 */
	private static List<String> names(List<AppDisplayItem> items) {
		List<String> names = new ArrayList<String>();
		for (AppDisplayItem item : items) {
			names.add(item.app.appName);
		}
		return names;
	}

	/**
	 * Returns the first item's app whose name matches, or null; calling equals on the wanted name
	 * keeps an app with a null name from throwing.
	 */
	private static App find(List<AppDisplayItem> items, String name) {
		for (AppDisplayItem item : items) {
			if (name.equals(item.app.appName)) {
				return item.app;
			}
		}
		return null;
	}

	/** The APP tab's apps once they hold the app named. */
	private static List<AppDisplayItem> appTab(final MoaFragmentTabActivity tabs, final String name) throws Exception {
		// Polls because the list view does not exist until the tab's fragment is created, and the
		// adapter fills only once the sync answers. The list is read again from the adapter after
		// the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
				return list != null && find(((AppListAdapter) list.getAdapter()).getApps(), name) != null;
			}
		});
		return ((AppListAdapter) ((RecyclerView) tabs.findViewById(R.id.app_list_recycler)).getAdapter()).getApps();
	}

	/** Logs in and opens the APP tab, which syncs my apps. */
	private static MoaFragmentTabActivity openAppTab() throws Exception {
		// Tab index 1 holds the fragment tagged "APP", as the first test looks it up.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn()).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// Seeing 公司官网 listed is taken as the sign that my apps have been synced.
		appTab(tabs, "公司官网");
		return tabs;
	}

	/** The app manager, as the APP tab's header opens it, once it lists all apps. */
	private static ListView openManager() throws Exception {
		// Built with no intent, the manager is polled until its adapter counts 14 rows, the length
		// these tests take as the full list.
		AppManagerActivity manager = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
		final ListView list = (ListView) manager.findViewById(android.R.id.list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 14;
			}
		});
		return list;
	}

	/** Ticks the named app on the app manager, which opens it. */
	private static void openInManager(String name) throws Exception {
		ListView list = openManager();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row whose tag is its ViewHolder,
			// exposing the row's app and checkbox. Every row with a matching name is clicked, not
			// only the first.
			AppManagerActivity.ViewHolder row = (AppManagerActivity.ViewHolder) list.getAdapter()
					.getView(i, null, list).getTag();
			if (name.equals(row.app.appName)) {
				row.checkBox.performClick();
			}
		}
	}

	@Test
	public void appTabShowsMyAppsAndOpensOne() throws Exception {
		MoaFragmentTabActivity tabs = openAppTab();
		List<AppDisplayItem> apps = appTab(tabs, "公司官网");
		List<String> names = names(apps);
		// The four names must be present and 外勤 absent, because 外勤 has not been opened yet.
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("审批", "任务", "客户", "公司官网")));
		assertFalse(names.contains("外勤"));

		AppListFragment fragment = (AppListFragment) tabs.getSupportFragmentManager().findFragmentByTag("APP");
		// Calls the fragment's handler directly rather than tapping a row. The app must then open
		// in AppWebBrowserActivity with key_app_id 120, and its stored copy must be marked
		// isOpened.
		fragment.onAppClick(find(apps, "公司官网"));
		Intent web = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AppWebBrowserActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(120L, web.getLongExtra("key_app_id", -1));
		assertTrue(AppDao.instance.findAddedAppByAppId(120L).isOpened);
	}

	@Test
	public void managerOpensAndClosesApps() throws Exception {
		openAppTab();
		ListView list = openManager();
		CheckBox legwork = null;
		CheckBox task = null;
		// Keeps the checkbox of each of the two apps while asserting their starting states: 外勤
		// unticked, 任务 ticked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AppManagerActivity.ViewHolder row = (AppManagerActivity.ViewHolder) list.getAdapter()
					.getView(i, null, list).getTag();
			if ("外勤".equals(row.app.appName)) {
				legwork = row.checkBox;
				assertFalse(legwork.isChecked());
			} else if ("任务".equals(row.app.appName)) {
				task = row.checkBox;
				assertTrue(task.isChecked());
			}
		}
		// The wait ends once AppDao holds a row for app id 104, the one it polls for after 外勤 is
		// ticked.
		legwork.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppDao.instance.findAddedAppByAppId(104L) != null;
			}
		});
		// Unticking 任务 asks for confirmation first. idleMain lets the dialog show, and only the
		// confirm button's click removes app id 102 from AppDao.
		task.performClick();
		JobTestSupport.idleMain();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.base_form_dialog_confirm).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppDao.instance.findAddedAppByAppId(102L) == null;
			}
		});

		// A new tab screen built without an intent reads the apps again. 外勤 must now be listed
		// with servertype 55, and 任务 must be gone.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		List<String> names = names(appTab(tabs, "外勤"));
		assertTrue(AppDao.instance.findAddedAppByAppId(104L).builtInAppInfo.servertype == 55);
		assertFalse(names.toString(), names.contains("任务"));
	}

	@Test
	public void appTheServerWillNotOpenLeavesNoSpinner() throws Exception {
		openAppTab();
		// The server's OPEN handler is swapped for one that throws a server error. The kept
		// handler is not registered again, so the refusal holds for the rest of this test.
		JobTestSupport.refuse(server.get(), AppOperator.OPEN);
		// The toast count is taken before the open, so the wait ends on a new toast. After one
		// more idle, the latest dialog must no longer be showing.
		final int toasts = ShadowToast.shownToastCount();
		openInManager("外勤");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
		JobTestSupport.idleMain();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eachBuiltinAppOpensItsModule() throws Exception {
		openAppTab();
		openInManager("外勤");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppDao.instance.findAddedAppByAppId(104L) != null;
			}
		});
		// After 外勤 is opened, a fresh tab screen lists it along with the other opened apps.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class).setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		appTab(tabs, "外勤");
		RecyclerView recycler = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
		AppListAdapter adapter = (AppListAdapter) recycler.getAdapter();
		java.util.Map<Integer, String> opened = new java.util.TreeMap<Integer, String>();
		// Each row is created and bound by hand through the adapter, so rows that would sit off
		// screen are covered too.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			AppListAdapter.AppViewHolder row = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(i));
			adapter.onBindViewHolder(row, i);
			// Only built-in apps are clicked; web and third-party apps, and rows with no app, add
			// nothing.
			if (row.app != null && row.app.builtInAppInfo != null) {
				row.itemView.performClick();
				Intent next = shadowOf(tabs).getNextStartedActivity();
				// substring(19) drops "com.garsadex.pocket" (19 characters), so
				// com.garsadex.pocket.notify.activity.NotifyContentListActivity is kept as
				// .notify.activity.NotifyContentListActivity. The TreeMap orders by servertype,
				// which makes the string below stable.
				opened.put(row.app.builtInAppInfo.servertype, next.getComponent().getClassName().substring(19));
			}
		}
		// Twelve built-in types, each with the screen its row started; two apps sharing a
		// servertype would leave only the last one in the map.
		assertEquals("{1=.notify.activity.NotifyContentListActivity, 6=.workflow.activity.WorkflowMainActivity, "
				+ "17=.workattendance.activity.WorkAttendanceActivity, "
				+ "28=.expenses.activity.ExpensesMainActivity, 52=.task.activity.MissionMainListActvity, "
				+ "54=.customer.activity.CustomerListActivity, 55=.legwork.activity.LegWrkMainListActivity, "
				+ "57=.workreport.activity.WrkReportMainListActivity, 64=.salesopp.activity.SalesOppActivity, "
				+ "66=.cloud.activity.CloudMainListActivity, 67=.schedule.activity.StaffScheduleMainListActivity, "
				+ "69=.moment.activity.MomentMainActivity}", opened.toString());
	}

	@Test
	public void builtinAppsShowTheirPendingCounts() throws Exception {
		// 李娜's expense report, sent as the report screen sends it, is pushed to the admin, its approver
		JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		CreateExpensesActivityTest.setUpSteps(10001, 10003);
		// The report carries one default line, and goes through ExpenseService as the report
		// screen sends it.
		Expense report = new Expense();
		report.title = "三月差旅";
		report.lines = java.util.Arrays.asList(new PurchaseLineVo.LineDto());
		ExpenseServiceTest.Wait<Expense> sent = new ExpenseServiceTest.Wait<Expense>();
		ExpenseService.create(report, sent);
		assertTrue(sent.await().ok);
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		// 李娜's card is the app's until the admin's roster is synced
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact().serverId == 10001L;
			}
		});
		// Both tasks are created by, and assigned to, contact 10001, the current contact the wait
		// above settled on, so each is a task for the signed-in user.
		SimpleContact me = new SimpleContact(ContactService.getContact(10001L));
		for (String content : new String[] { "整理季度报表", "准备客户演示" }) {
			Task task = new Task();
			task.taskContent = content;
			task.createPerson = me;
			task.headContacts = new ArrayList<SimpleContact>(java.util.Arrays.asList(me));
			JobTestSupport.Wait created = new JobTestSupport.Wait();
			TaskService.createTaskWithParent(task, created);
			assertFalse(created.get().isError);
		}
		Application app = RuntimeEnvironment.getApplication();
		// A push broadcast whose custom_content is of type WORKFLOW, addressed to this package;
		// idleMain below delivers it on the main looper.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app.getPackageName())
				.putExtra("method", "method_message").putExtra("message", "{\"title\":\"审批\",\"description\":\"请假\","
						+ "\"custom_content\":{\"type\":\"WORKFLOW\",\"workflow\":{\"proccessId\":7001,\"taskId\":9001}}}"));
		JobTestSupport.idleMain();
		// A notice inserted straight into the local store, with no server call.
		Notification notice = new Notification();
		notice.serverId = 801;
		notice.title = "端午放假安排";
		NotifyDao.INSTANCE.insert(notice);
		// One abnormal begin-work record, signed now, saved locally.
		WaUnNormalData late = new WaUnNormalData();
		late.records.add(new WaUnNormalData.Record());
		late.records.get(0).detail = new WaUnNormalData.Detail();
		late.records.get(0).detail.signTime = System.currentTimeMillis();
		AttendanceRecordUtils.saveUnNormal(late, PB_WaType.WA_BEGIN_WORK, 0, false);
		// the pushed report, fetched, is in the admin's expense store
		waitFor(new Callable<Boolean>() {
			// Polls until the admin's expense store counts one report to approve.
			public Boolean call() {
				return ExpenseStats.getApproveTodoCount() == 1;
			}
		});

		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		final List<AppDisplayItem> apps = appTab(tabs, "公司官网");
		final java.util.Map<String, Integer> counts = new java.util.TreeMap<String, Integer>();
		// The map is rebuilt on each poll, because counts change as the loads answer. Apps with a
		// zero count are left out, and the wait ends at five names.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				counts.clear();
				for (AppDisplayItem item : apps) {
					if (item.app.needHandleCount > 0) {
						counts.put(item.app.appName, item.app.needHandleCount);
					}
				}
				return counts.size() == 5;
			}
		});
		// the report is also the admin's to-do under 审批
		assertEquals("{任务=2, 审批=2, 报销=1, 考勤=1, 通知=1}", counts.toString());
	}

	@Test
	public void thirdAppSignInReturnsItsCode() throws Exception {
		openAppTab();
		// Ticking 企业邮箱 opens it; the wait needs both the stored row for id 130 and its
		// thirdAppInfo.
		openInManager("企业邮箱");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				App app = AppDao.instance.findAddedAppByAppId(130L);
				return app != null && app.thirdAppInfo != null;
			}
		});

		// The app id is the sign-in screen's only input. Its root layout turning visible is polled
		// as the sign the screen is ready to take the button.
		Intent sso = new Intent().putExtra("extra_app_id", 130L);
		final ThirdAppLoginActivity login = Robolectric.buildActivity(ThirdAppLoginActivity.class, sso).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.findViewById(R.id.ll_root_layout).getVisibility() == android.view.View.VISIBLE;
			}
		});
		login.findViewById(R.id.btn_applogin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The finished screen must return RESULT_OK, with the code in extra_code.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("com.garsadex.mail", shadowOf(login).getResultIntent().getStringExtra("extra_code"));
		assertNotNull(login);
	}

	@Test
	public void webAppPageLoadsWithItsParameters() throws Exception {
		openAppTab();
		// Opened with key_app_id 120, the page is expected to load the app's address passed
		// through resolveUrl. The same call on both sides keeps the check free of the server's
		// port.
		AppWebBrowserActivity page = Robolectric.buildActivity(AppWebBrowserActivity.class,
				new Intent().putExtra("key_app_id", 120L)).setup().get();
		final WebView web = (WebView) page.findViewById(R.id.web_browser_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		assertEquals(ConnectManager.resolveUrl("http://www.garsadex.example/?from=app"), shadowOf(web).getLastLoadedUrl());

		// a built-in app has no page: the title says the load failed
		final AppWebBrowserActivity wrong = Robolectric.buildActivity(AppWebBrowserActivity.class,
				new Intent().putExtra("key_app_id", 101L)).setup().get();
		// App id 101 is built in, so the title is polled until it shows the load_failed string,
		// and no URL is loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return wrong.getString(R.string.load_failed).equals(
						((TextView) wrong.findViewById(R.id.web_browser_title)).getText().toString());
			}
		});
		assertNull(shadowOf((WebView) wrong.findViewById(R.id.web_browser_view)).getLastLoadedUrl());
	}

	@Test
	public void guidePageOpensOnThisServerAndAnswersPageCalls() throws Exception {
		openAppTab();
		// Built with no intent, the guide must list at least two rows. Clicking the first through
		// performItemClick must start WebBrowserActivity with an extra_url.
		AppGuidanceActivity guide = Robolectric.buildActivity(AppGuidanceActivity.class).setup().get();
		ListView list = (ListView) guide.findViewById(R.id.list);
		assertTrue(list.getAdapter().getCount() >= 2);
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(guide).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), open.getComponent().getClassName());
		String url = open.getStringExtra("extra_url");

		WebBrowserActivity page = Robolectric.buildActivity(WebBrowserActivity.class, open).setup().get();
		WebView web = (WebView) page.findViewById(R.id.web_browser_view);
		String loaded = shadowOf(web).getLastLoadedUrl();
		// The loaded URL must equal resolveUrl of extra_url and start with the loopback address,
		// so the page is fetched from this test's server.
		assertEquals(ConnectManager.resolveUrl(url), loaded);
		assertTrue(loaded, loaded.startsWith("http://127.0.0.1:"));

		// the page asks for the client version through a moa:// link; the answer goes to its callback
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"moa://{\"action\":\"getVersion\",\"appCallBack\":\"onVer\"}"));
		JobTestSupport.idleMain();
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:onVer(\""));
	}
}
