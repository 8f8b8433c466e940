/*
 * Tests the retrieve-data screens for deleted workflows, reimbursements and attendance groups
 * against the StandInServer rule. Helpers start and delete processes through the same request
 * paths the screens use (call, start, startAndDelete). They walk from the tab activity to the
 * retrieve menu (retrieve), wait for list rows (shown, count, rowsOf), and pick from a row's
 * select dialog (clickMenuItem). restore and emptyAgain run a restore screen, hand its result back
 * to the list and check the list afterwards. A test logs in before it sends requests, then checks
 * both what the screens show and what the server reports. The two rules reset shared state around
 * each test.
 */
package com.garsadex.pocket.workflow.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.expenses.activity.ExpenseDeleteListActivity;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.AdminCompanyActivity;
import com.garsadex.pocket.mine.activity.RestoreExpenseActivity;
import com.garsadex.pocket.mine.activity.RestoreWorkAttendanceActivity;
import com.garsadex.pocket.mine.activity.RestoreWorkflowActivity;
import com.garsadex.pocket.mine.activity.RetrieveDataActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceDeleteListActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Deleted workflows from the retrieve-data menu: the list of deleted applications, and restoring
 * one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowDeleteListActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Clears the local workflow table before each test. After the test, even a failing one, it
	 * destroys whatever approval activity is stored in tasks.approval.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	private static void logIn(String account, String password) throws Exception {
		JobTestSupport.logIn(account, password);
	}

	/** Sends one request as the workflow screens do and returns the answer. */
	public static JsonObject call(HttpAsyncThread.Builder builder) throws Exception {
		// The callback can only write into a final holder, so a one-element array is used. null
		// means no answer yet, and a null answer becomes "" so the wait below still ends.
		final String[] result = new String[1];
		builder.setCallback(new HttpAsyncThread.Callback() {
			public void onStart() {
			}

			public void onResult(String r) {
				result[0] = r == null ? "" : r;
			}
		}).execute();
		// Polls until the callback has stored the answer; the request runs off the test thread.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		return new JsonParser().parse(result[0]).getAsJsonObject();
	}

	/** Starts an application and deletes it again, as the apply and approval screens do. */
	private static void startAndDelete(String reason) throws Exception {
		// Uses process definition "13" when no definition is given.
		startAndDelete("13", reason);
	}

	private static void startAndDelete(String defineId, String reason) throws Exception {
		// Starts the process, then deletes it by its processInstID and requires success to be
		// true.
		String pid = start(defineId, reason);
		JsonObject deleted = call(new HttpAsyncThread.Builder()
				.setUrl(WorkflowUrls.getBaseUrl() + "&method=deleteProcessInstanceById&processId=" + pid));
		assertEquals(Boolean.TRUE, deleted.get("success").getAsBoolean());
	}

	/** Starts an application with the reason and its items' values (item 1, 2, ...), as the apply screens send it; returns its id. */
	private static String start(String defineId, String reason, String... items) throws Exception {
		final JsonObject[] started = new JsonObject[1];
		JsonObject url = new JsonObject();
		url.addProperty("processDefineId", defineId);
		JsonObject body = new JsonObject();
		body.addProperty("reason", reason);
		// Items are keyed by their 1-based place. For example, start("23", "金额报错", "金额报错", json)
		// sends reason plus "1" = 金额报错 and "2" = json.
		for (int i = 0; i < items.length; i++) {
			body.addProperty(String.valueOf(i + 1), items[i]);
		}
		final String[] answer = new String[1];
		// Unlike call, a null answer is stored as null, so the wait keeps polling.
		WorkflowRequestManager.getInstance().startProcessJson(url, body, new HttpAsyncThread.Callback() {
			public void onStart() {
			}

			public void onResult(String r) {
				answer[0] = r;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
		// The new process id is taken from data.processInstID in the answer.
		started[0] = new JsonParser().parse(answer[0]).getAsJsonObject().getAsJsonObject("data");
		return started[0].get("processInstID").getAsString();
	}

	/** 我 → 公司 → 找回公司数据, then its row: the screen that row opens. */
	private static <T extends Activity> T retrieve(MoaFragmentTabActivity tabs, int row, Class<T> type) {
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Runs pending main-thread work so the switch to the fourth tab takes effect before
		// company_item is clicked.
		JobTestSupport.idleMain();
		tabs.findViewById(R.id.company_item).performClick();
		// Each click starts the next screen, which is opened from the screen before it: company,
		// then the retrieve menu, then the row's list.
		AdminCompanyActivity company = JobTestSupport.open(tabs, AdminCompanyActivity.class);
		company.findViewById(R.id.retrieve_data).performClick();
		RetrieveDataActivity menu = JobTestSupport.open(company, RetrieveDataActivity.class);
		menu.findViewById(row).performClick();
		return JobTestSupport.open(menu, type);
	}

	/** Waits until the list, laid out, shows the text (and the others on the same row); returns that row's position. */
	private static int shown(final ListView rows, final String text, String... others) throws Exception {
		final View[] found = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The result is discarded. The call is there so the rows are laid out before
				// withText searches them.
				JobTestSupport.visibleTexts(rows);
				found[0] = WorkflowHomeTest.withText(rows, text);
				return found[0] != null;
			}
		});
		int position = rows.getPositionForView(found[0]);
		for (String other : others) {
			// getChildAt counts only the rows on screen, so the adapter position is shifted by the
			// first visible one. For example, position 3 with first visible 1 is child 2.
			assertNotNull(WorkflowHomeTest.withText(rows.getChildAt(position - rows.getFirstVisiblePosition()), other));
		}
		return position;
	}

	/**
	 * The row's 恢复 on a deleted list: the restore screen's texts as laid out, then its 开始恢复; its
	 * result goes back to the list.
	 */
	private static String restore(WorkflowDeleteListActivity list, String name, Class<? extends Activity> type)
			throws Exception {
		ListView rows = rowsOf(list);
		// The row must carry the name and also the applicant 李娜. Tapping it opens the select
		// dialog, where item 1 is restore and item 0 is check detail.
		rows.performItemClick(null, shown(rows, name, "李娜"), 0);
		clickMenuItem(1);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(type.getName(), open.getComponent().getClassName());
		// Built from the started intent so the restore screen receives the same extras the list
		// put in it.
		Activity restoring = Robolectric.buildActivity(type, open).setup().get();
		// The texts are read before the button is pressed, while the screen still shows its
		// description.
		String texts = JobTestSupport.visibleTexts(restoring.getWindow().getDecorView());
		restoring.findViewById(R.id.public_btn).performClick();
		JobTestSupport.awaitFinished(restoring);
		assertEquals(Activity.RESULT_OK, shadowOf(restoring).getResultCode());
		// Delivers the restore screen's result to the list the way the system would; the tests
		// then expect the row gone.
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(restoring).getResultIntent());
		return texts;
	}

	/** The deleted list opened again from 找回公司数据 once loaded: its empty tip shows. */
	private static void emptyAgain(MoaFragmentTabActivity tabs, int row, Class<? extends WorkflowDeleteListActivity> type,
			int tip) throws Exception {
		// Opened afresh through the tabs. The tip is checked only after the progress goes away,
		// when loading is done.
		final WorkflowDeleteListActivity again = retrieve(tabs, row, type);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !again.isProgressShowing();
			}
		});
		assertTrue(JobTestSupport.visibleTexts(again.getWindow().getDecorView()).contains(again.getString(tip)));
	}

	@Test
	public void adminRestoresAnApplicationAMemberDeleted() throws Exception {
		JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		// Saves a type with two approval steps, 10001 and then 10003.
		WorkflowHomeTest.saveType("车辆维修申请", new String[] { "10001", "王建国" }, new String[] { "10003", "张伟" });
		// 李娜 applies twice; the admin, its first step, agrees to the second (it goes on to 张伟)
		WorkflowMainActivity home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.apply(home, "车辆维修申请", "左前轮胎更换约800元");
		Intent second = WorkflowHomeTest.apply(home, "车辆维修申请", "更换雨刮器约120元");
		WorkflowMainActivity approver = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123");
		// The badge must read ", 2" and two rows must show the text before the admin agrees.
		shows(approver, R.string.workflow_main_todo, ", 2", "李娜的车辆维修申请", 2);
		WorkflowHomeTest.agree(tasks, approver, "李娜的车辆维修申请");
		// Closed here because tasks.approval is reused for the detail below, and the rule destroys
		// only the one stored last.
		tasks.approval.pause().stop().destroy();
		// she deletes it from its detail: 否 keeps it, 是 deletes it
		home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		shows(home, R.string.workflow_main_submit, "", "车辆维修申请：审批中", 2);
		WorkflowApplyFinishActivity sent = Robolectric.buildActivity(WorkflowApplyFinishActivity.class, second).setup().get();
		sent.findViewById(R.id.btn_check_detail).performClick();
		// Stored in the rule's field so the detail is destroyed even if the test fails.
		tasks.approval = Robolectric.buildActivity(NewWorkFlowApprovalActivity.class, JobTestSupport.nextStarted(sent))
				.setup();
		NewWorkFlowApprovalActivity detail = tasks.approval.get();
		WorkflowHomeTest.row(detail, "理由：更换雨刮器约120元");
		// On the first pass 否 leaves the detail open, which the assertion on the second pass
		// checks. 是 then deletes the process and finishes the screen.
		for (int answer : new int[] { R.id.moa_alert_negative, R.id.moa_alert_positive }) {
			assertFalse(detail.isFinishing());
			WorkflowHomeTest.withText(detail.getWindow().getDecorView(), detail.getString(R.string.delete)).performClick();
			ShadowDialog.getLatestDialog().findViewById(answer).performClick();
			JobTestSupport.idleMain();
		}
		JobTestSupport.awaitFinished(detail);
		// gone from her 我发起的, and from the admin's 待我审批 (the other, unread, left in its badge)
		shows(home, R.string.workflow_main_submit, "", "车辆维修申请：审批中", 1);
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		WorkflowHomeTest.startApp(tabs, "审批");
		WorkflowMainActivity todo = JobTestSupport.open(tabs, WorkflowMainActivity.class);
		shows(todo, R.string.workflow_main_todo, ", 1", "李娜的车辆维修申请", 1);

		// the admin: the company's deleted processes, each by its applicant; restored
		WorkflowDeleteListActivity deleted = retrieve(tabs, R.id.workflow_deleted, WorkflowDeleteListActivity.class);
		String texts = restore(deleted, "车辆维修申请", RestoreWorkflowActivity.class);
		assertTrue(texts, texts.contains("恢复后，相关人员将重新可以看见该流程"));
		// The list's result handling removes the restored row, leaving none.
		assertEquals(0, count(rowsOf(deleted)));
		emptyAgain(tabs, R.id.workflow_deleted, WorkflowDeleteListActivity.class, R.string.workflow_deleted_empty);
		// back under the admin's 待我审批, read as his agreeing left it, and under her 我发起的 once she logs in again
		shows(todo, R.string.workflow_main_todo, ", 1", "李娜的车辆维修申请", 2);
		shows(WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024"), R.string.workflow_main_submit, "",
				"车辆维修申请：审批中", 2);
	}

	/** Taps the home's entry (again, as the user does) until, laid out, its badge reads so and that many rows the text. */
	private static void shows(final WorkflowMainActivity home, final int entry, final String badge, final String text,
			final int rows) throws Exception {
		// Each poll taps the entry again, because tasks arrive by push and the list only refreshes
		// on a tap.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				WorkflowHomeTest.row(home, home.getString(entry)).performClick();
				String texts = JobTestSupport.visibleTexts(home.getWindow().getDecorView());
				// An empty badge means the label is followed directly by ", ". Splitting on
				// brackets and ", " turns the visible texts into items. For example, "[x, A, A]"
				// gives A twice, which must equal rows exactly.
				return texts.contains(home.getString(entry) + badge + ", ")
						&& Collections.frequency(Arrays.asList(texts.split("[\\[\\]]|, ")), text) == rows;
			}
		});
	}

	@Test
	public void adminRestoresAReimbursementDeletedThroughAnApprovedApplication() throws Exception {
		// 李娜's reimbursement steps, and her application to delete them as its edit screen sends it (none starts one)
		JobTestSupport.logIn("lina@garsadex.example", "Lina@2024");
		// Definition "-20" with item 1 naming reimPid, the approver list and the cashier; its id
		// is referenced below.
		String steps = start("-20", "", "{\"reimPid\":10002,\"approve\":[10001],\"cashier\":10003}");
		// Definition "23" with reason 金额报错, whose item 2 points at the steps' processInstID.
		start("23", "金额报错", "金额报错", "{\"processInstId\":\"" + steps + "\"}");

		// the admin agrees to it, then restores the deleted one on its own screen
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithContacts("admin@garsadex.example", "Admin@123");
		WorkflowHomeTest.startApp(tabs, "审批");
		WorkflowMainActivity home = JobTestSupport.open(tabs, WorkflowMainActivity.class);
		WorkflowHomeTest.listed(home, R.string.workflow_main_todo, "李娜的删除报销单");
		WorkflowHomeTest.agree(tasks, home, "李娜的删除报销单");
		// This restore is done on the reimbursement list reached through its own menu row.
		ExpenseDeleteListActivity deleted = retrieve(tabs, R.id.expenses_deleted, ExpenseDeleteListActivity.class);
		String texts = restore(deleted, "报销审批步骤", RestoreExpenseActivity.class);
		assertTrue(texts, texts.contains("[恢复报销, " + deleted.getString(R.string.restore_the_expenses_desc) + ", 开始恢复"));
		emptyAgain(tabs, R.id.expenses_deleted, ExpenseDeleteListActivity.class, R.string.expenses_deleted_empty);
	}

	@Test
	public void aReimbursementRestoreTheServerRefusesLeavesTheScreenUsable() throws Exception {
		// one not deleted (restored meanwhile): the server refuses, the toast tells it and the spinner goes
		logIn("lina@garsadex.example", "Lina@2024");
		// The process is started under definition 13 and never deleted; its id goes in as a long
		// extra.
		Intent open = new Intent().putExtra(RestoreExpenseActivity.processInstIdExtra, Long.parseLong(start("13", "请假")));
		final RestoreExpenseActivity restoring = Robolectric.buildActivity(RestoreExpenseActivity.class, open).setup().get();
		restoring.findViewById(R.id.public_btn).performClick();
		// Waits for exactly one toast. Afterwards the main thread runs idle so the progress hide
		// is applied before the checks.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 1;
			}
		});
		JobTestSupport.idleMain();
		assertFalse(restoring.isProgressShowing());
		assertFalse(restoring.isFinishing());
	}

	@Test
	public void deletedAttendanceGroupsRestoreScreenTellsWhatARestoreDoes() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		WorkAttendanceDeleteListActivity deleted = retrieve(tabs, R.id.workattendance_deleted,
				WorkAttendanceDeleteListActivity.class);
		ListView groups = (ListView) deleted.findViewById(android.R.id.list);
		int position = shown(groups, "旧考勤组");
		// Calls the long-click listener directly with no view, at the row's position.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, position, 0);
		Activity restore = JobTestSupport.open(deleted, RestoreWorkAttendanceActivity.class);
		String texts = JobTestSupport.visibleTexts(restore.getWindow().getDecorView());
		assertTrue(texts, texts.contains("[恢复考勤记录, " + restore.getString(R.string.restore_the_workattendance_desc) + ", 开始恢复"));
	}

	@Test
	public void deletedApplicationsAreListedOpenedAndRestored() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		startAndDelete("第一份");
		startAndDelete("第二份");

		// The menu is built alone here, not reached through the tabs.
		RetrieveDataActivity menu = Robolectric.buildActivity(RetrieveDataActivity.class).setup().get();
		menu.findViewById(R.id.workflow_deleted).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		ActivityController<WorkflowDeleteListActivity> controller = Robolectric
				.buildActivity(WorkflowDeleteListActivity.class, open).setup();
		final WorkflowDeleteListActivity list = controller.get();
		// PullListView wraps the real list, whose adapter includes header and footer rows.
		final ListView rows = ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts only data rows, the same way count() does.
				return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount()
						- rows.getFooterViewsCount() == 2;
			}
		});

		// the newest first; "check detail" opens it read-only from the deleted list
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		// The newest row sits right after the headers. Menu item 0 opens the read-only detail.
		clickMenuItem(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NewWorkFlowApprovalActivity.class.getName(), detail.getComponent().getClassName());
		// The flag tells the approval screen it was opened from the deleted list.
		assertEquals(true, detail.getBooleanExtra("extra_from_delete_list", false));

		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		// The same row again; menu item 1 opens the restore screen.
		clickMenuItem(1);
		Intent restore = shadowOf(list).getNextStartedActivity();
		assertEquals(RestoreWorkflowActivity.class.getName(), restore.getComponent().getClassName());
		final RestoreWorkflowActivity restoring = Robolectric.buildActivity(RestoreWorkflowActivity.class, restore)
				.setup().get();
		restoring.findViewById(R.id.public_btn).performClick();
		// Polls until the restore screen finishes after the server answers.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return restoring.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(restoring).getResultCode());
		shadowOf(list).receiveResult(restore, Activity.RESULT_OK, shadowOf(restoring).getResultIntent());
		// After the result the list drops the restored row, leaving one.
		assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

		// the server lists only the one still deleted
		JsonObject left = call(new HttpAsyncThread.Builder().setUrl(
				WorkflowUrls.appendSessionParams("srv.action?method=getDelProcessList&v=20"))
				.setMethod(HttpAsyncThread.RequestMethod.JSON).setBody("{}"));
		// An empty JSON body asks for every deleted process; only the second one is still deleted.
		assertEquals(1, left.getAsJsonObject("data").get("total").getAsInt());
	}

	@Test
	public void deletedReimbursementsHaveTheirOwnList() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		startAndDelete("请假");
		// One process under the default definition and one under "20"; the reimbursement list must
		// show only one of them.
		startAndDelete("20", "差旅报销");

		RetrieveDataActivity menu = Robolectric.buildActivity(RetrieveDataActivity.class).setup().get();
		menu.findViewById(R.id.expenses_deleted).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(ExpenseDeleteListActivity.class.getName(), open.getComponent().getClassName());
		final ListView expenses = rowsOf(Robolectric.buildActivity(ExpenseDeleteListActivity.class, open).setup().get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expenses.getAdapter() != null && count(expenses) == 1;
			}
		});
		// Filtered with processTypeId 21, the server also reports one.
		JsonObject others = call(new HttpAsyncThread.Builder().setUrl(
				WorkflowUrls.appendSessionParams("srv.action?method=getDelProcessList&v=20"))
				.setMethod(HttpAsyncThread.RequestMethod.JSON).setBody("{\"processTypeId\":21}"));
		assertEquals(1, others.getAsJsonObject("data").get("total").getAsInt());
	}

	private static ListView rowsOf(Activity list) {
		// All the deleted lists use a PullListView with id list; this returns the list view inside
		// it.
		return ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
	}

	private static int count(ListView rows) {
		// Rows from the adapter minus header and footer views, for example 4 - 1 - 1 = 2.
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
	}

	private static void clickMenuItem(int index) {
		// The items belong to the latest dialog shown, which is the one a row tap opens.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items);
		assertNotNull(items);
		items.getChildAt(index).performClick();
		// Runs pending main-thread work so the activity the item starts is recorded before the
		// caller reads it.
		JobTestSupport.idleMain();
	}
}
