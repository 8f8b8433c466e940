package com.garsadex.pocket.expenses.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.activity.purchase.BasePurchaseCreateActivity;
import com.garsadex.pocket.expenses.activity.purchase.PurchaseChooseListActivity;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.app.activity.AppListAdapter;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.expenses.service.ExpenseStats;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;

import org.junit.Test;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import server.HttpJsonServer;
import server.ServerError;

/**
 * From the APP tab's expenses, a report from my two purchases synced from the server (none chosen is refused): the approvers of the company's setting, the title it
 * checks, the confirmed total, the finish screen, and the report opened from there, changed and
 * sent again, reaching its approver once by its new title (whose 报销 count then goes down as he agrees); a sent report
 * as its approver, then its cashier, read it (items, subsidy, remark, the total with the subsidy) and agree; a refused
 * one opened from 我发起的 → 修改 with its values and sent again to its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateExpensesActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	/** The company's steps: the approver approves, the cashier pays. */
	public static void setUpSteps(long approver, long cashier) throws Exception {
		assertEquals(0, StructureService.syncStructure());
		final boolean[] done = new boolean[2];
		ApprovalSubmitter.submit(new ArrayList<Long>(), 0, Arrays.asList(ContactService.getContact(approver)),
				ContactService.getContact(cashier), new ResultCallback2<ApprovalStepVo>() {
					public void onSuccess(ApprovalStepVo r, List<ApprovalStepVo> list) {
						done[1] = true;
						done[0] = true;
					}

					public void onFailure(int code) {
						done[0] = true;
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		assertTrue(done[1]);
	}

	private static EditText headerEdit(CreateExpensesActivity a, int index) {
		ListView list = (ListView) a.findViewById(R.id.plv_create_list);
		return (EditText) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(index);
	}

	/** Presses finish, confirms the total (the lines' with the subsidy, in yuan) and returns the screen that opened next. */
	private static Intent confirm(final CreateExpensesActivity a, String total) throws Exception {
		a.findViewById(R.id.view_title_right).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(JobTestSupport.visibleTexts(dialog.getWindow().getDecorView())
				.contains(a.getString(R.string.expenses_create_total_money_hint) + " " + total + "元"));
		dialog.findViewById(R.id.base_form_dialog_confirm).performClick();
		Intent next = awaitStarted(a);
		assertEquals(ExpensesApplyFinishActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** 报销's first row once it counts my two purchases synced from the server: the chooser, once it lists them. */
	private static PurchaseChooseListActivity chooseLines(ExpensesMainActivity main) throws Exception {
		final ListView rows = (ListView) main.findViewById(R.id.lv_expenses_main);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).contains("2");
			}
		});
		rows.performItemClick(null, 0, 0);
		final PurchaseChooseListActivity choose = JobTestSupport.open(main, PurchaseChooseListActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) choose.findViewById(R.id.lv_purchase_choose)).getAdapter() != null;
			}
		});
		return choose;
	}

	/** Both purchases chosen: the new report, once it lists the applicant and the setting's approver under its header. */
	private static CreateExpensesActivity chooseBoth(PurchaseChooseListActivity choose) throws Exception {
		ListView lines = (ListView) choose.findViewById(R.id.lv_purchase_choose);
		lines.setItemChecked(0, true);
		lines.setItemChecked(1, true);
		choose.findViewById(R.id.view_title_right).performClick();
		CreateExpensesActivity create = Robolectric.buildActivity(CreateExpensesActivity.class, nextStarted(choose)).setup()
				.get();
		final ListView approvers = (ListView) create.findViewById(R.id.plv_create_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return approvers.getAdapter().getCount() == 3;
			}
		});
		return create;
	}

	/**
	 * 李娜 (张伟 approving, the admin paying) sends her two purchases from APP → 报销 with the title, a subsidy of 45.5
	 * and the remark, confirming 210 yuan.
	 */
	private static void sendReport(String title, String remark) throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		setUpSteps(10003, 10001);
		WorkflowHomeTest.startApp(tabs, "报销");
		CreateExpensesActivity create = chooseBoth(chooseLines(JobTestSupport.open(tabs, ExpensesMainActivity.class)));
		headerEdit(create, 0).setText(title);
		headerEdit(create, 2).setText("45.5");
		headerEdit(create, 3).setText(remark);
		confirm(create, "210");
	}

	@Test
	public void reportIsCreatedWithItsApproversThenEditedFromTheFinishScreen() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		// 张伟 approves, the admin pays
		setUpSteps(10003, 10001);
		// the APP tab's expenses: my two purchases on the server, synced, are there to be claimed
		WorkflowHomeTest.startApp(tabs, "报销");
		final ExpensesMainActivity main = JobTestSupport.open(tabs, ExpensesMainActivity.class);
		PurchaseChooseListActivity choose = chooseLines(main);
		assertEquals(2, ((ListView) choose.findViewById(R.id.lv_purchase_choose)).getAdapter().getCount());
		// nothing chosen: refused
		choose.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(choose.getString(R.string.expenses_lines_empty), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(choose));
		// the header, the applicant and the approver of the setting
		final CreateExpensesActivity create = chooseBoth(choose);

		// no title: refused before the total is shown
		Dialog shown = ShadowDialog.getLatestDialog();
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(create.getString(R.string.expenses_title_empty), ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowDialog.getLatestDialog());

		headerEdit(create, 0).setText("三月差旅");
		headerEdit(create, 2).setText("30");
		Intent finish = confirm(create, "194.5");
		long id = finish.getLongExtra("extra_expense_serverid", 0);
		assertTrue(id > 0);

		ExpensesApplyFinishActivity done = Robolectric.buildActivity(ExpensesApplyFinishActivity.class, finish).setup()
				.get();
		done.findViewById(R.id.btn_check_detail).performClick();
		final EditExpensesActivity edit = Robolectric.buildActivity(EditExpensesActivity.class, nextStarted(done))
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headerEdit(edit, 0).getText().toString().equals("三月差旅");
			}
		});
		headerEdit(edit, 0).setText("三月差旅（改）");
		assertEquals(id, confirm(edit, "194.5").getLongExtra("extra_expense_serverid", 0));

		// both purchases are on the report now: none left to claim
		main.onResume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return PurchaseDaoImpl.getInstance().countPurchases() == 0;
			}
		});

		// 张伟, logged out till now: the report once under 报销 and once in 待我审批, by its new title
		MoaFragmentTabActivity his = JobTestSupport.openTabsWithContacts("zhangwei@garsadex.example", "Zw@12345");
		WorkflowHomeTest.startApp(his, "审批");
		awaitToApprove(his, 1);
		WorkflowMainActivity home = JobTestSupport.open(his, WorkflowMainActivity.class);
		WorkflowHomeTest.row(home, "李娜的报销单：三月差旅（改）");
		assertEquals(2, JobTestSupport.visibleTexts(home.findViewById(R.id.lv_workflow_task)).split("李娜的报销单").length);
		decide(WorkflowHomeTest.approval(tasks, home, "李娜的报销单：三月差旅（改）"), "票据齐全", R.string.workflow_agree);
		awaitToApprove(his, 0);
	}

	/** The opened approval decided with the reason once its bottom bar shows (an empty reason is refused). */
	private static void decide(NewWorkFlowApprovalActivity a, String reason, int button) throws Exception {
		final ViewGroup bottom = (ViewGroup) a.findViewById(R.id.ll_approval_layout_bottom);
		WorkflowHomeTest.row(a, a.getString(R.string.workflow_agree));
		if (reason.isEmpty()) {
			// a refusal needs its reason
			WorkflowHomeTest.withText(bottom, a.getString(button)).performClick();
			JobTestSupport.idleMain();
			View custom = ShadowToast.getLatestToast().getView();
			assertEquals(a.getString(R.string.workflow_refuse_reason), custom == null
					? ShadowToast.getTextOfLatestToast() : ((android.widget.TextView) custom).getText().toString());
			assertEquals(View.VISIBLE, bottom.getVisibility());
			return;
		}
		((EditText) bottom.getChildAt(0)).setText(reason);
		WorkflowHomeTest.withText(bottom, a.getString(button)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.GONE;
			}
		});
	}

	/** Waits until the APP tab's 报销 shows that count. */
	private static void awaitExpenseCount(final MoaFragmentTabActivity tabs, final int expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
				int count = -1;
				for (AppDisplayItem item : list == null ? new ArrayList<AppDisplayItem>() : ((AppListAdapter) list.getAdapter()).getApps()) {
					count = "报销".equals(item.app.appName) ? item.app.needHandleCount : count;
				}
				return count == expected;
			}
		});
	}

	/** That many reports left for him to approve, under 报销 once the APP tab shows again. */
	private static void awaitToApprove(MoaFragmentTabActivity tabs, final int expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ExpenseStats.getApproveTodoCount() == expected;
			}
		});
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		awaitExpenseCount(tabs, expected);
	}

	@Test
	public void theApproverAndTheCashierSeeTheItemsSubsidyRemarkAndTotalOfTheReportTheyAgreeTo() throws Exception {
		sendReport("四月展会差旅", "展会三天");
		// 张伟, then the admin, its cashier: the total she confirmed, the subsidy, the remark, and each item (type, date, amount, note)
		String[][] deciders = { { "zhangwei@garsadex.example", "Zw@12345", "票据齐全" }, { "admin@garsadex.example", "Admin@123", "已付款" } };
		for (String[] decider : deciders) {
			NewWorkFlowApprovalActivity a = WorkflowHomeTest.approval(tasks,
					WorkflowHomeTest.home(decider[0], decider[1], TaskType.todo), "李娜的报销单：四月展会差旅");
			for (String shown : new String[] { "报销金额：210.00", "补助：45.50", "备注：展会三天", "交通",
					BasePurchaseCreateActivity.formatDate(1767225600000L), "￥ 36.5", "机场出租车", "餐饮",
					BasePurchaseCreateActivity.formatDate(1767312000000L), "￥ 128", "客户午餐" }) {
				WorkflowHomeTest.row(a, shown);
			}
			decide(a, decider[2], R.string.workflow_agree);
		}
		// 李娜: told it passed under 我发起的
		WorkflowHomeTest.mine(WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024"), "报销单：四月展会差旅：已通过");
	}

	@Test
	public void aRefusedReportIsChangedFromMineWithItsValuesAndSentAgainToItsSteps() throws Exception {
		sendReport("四月展会差旅", "展会三天");
		// 张伟 refuses it: not without a reason
		NewWorkFlowApprovalActivity a = WorkflowHomeTest.approval(tasks,
				WorkflowHomeTest.home("zhangwei@garsadex.example", "Zw@12345", TaskType.todo), "李娜的报销单：四月展会差旅");
		decide(a, "", R.string.workflow_refuse);
		decide(a, "缺住宿发票请补", R.string.workflow_refuse);

		// 李娜: 我发起的 → the refused report → 修改: the report itself, with its title, items, subsidy and remark
		WorkflowMainActivity home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.mine(home, "报销单：四月展会差旅：已拒绝");
		a = WorkflowHomeTest.approval(tasks, home, "报销单：四月展会差旅：已拒绝");
		WorkflowHomeTest.row(a, "机场出租车");
		WorkflowHomeTest.withText(a.findViewById(R.id.ll_modify_layout), a.getString(R.string.modify)).performClick();
		final EditExpensesActivity edit = JobTestSupport.open(a, EditExpensesActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headerEdit(edit, 0).getText().toString().equals("四月展会差旅");
			}
		});
		assertEquals("[四月展会差旅, 共2条消费记录，合计164.5元  修改, 45.5, 展会三天]",
				JobTestSupport.visibleTexts(((ListView) edit.findViewById(R.id.plv_create_list)).getChildAt(0)));
		confirm(edit, "210");

		// 张伟 has it to decide again
		a = WorkflowHomeTest.approval(tasks, WorkflowHomeTest.home("zhangwei@garsadex.example", "Zw@12345", TaskType.todo),
				"李娜的报销单：四月展会差旅");
		WorkflowHomeTest.row(a, a.getString(R.string.workflow_agree));
		WorkflowHomeTest.row(a, "报销金额：210.00");
	}

	@Test
	public void aRefusedReportWhoseItemsFailedToLoadIsStillChangedAsTheReport() throws Exception {
		sendReport("五月培训差旅", "培训两天");
		WorkflowHomeTest.decide(tasks, WorkflowHomeTest.home("zhangwei@garsadex.example", "Zw@12345", TaskType.todo),
				"李娜的报销单：五月培训差旅", "缺住宿发票请补", R.string.workflow_refuse);

		// 李娜's approval cannot fetch the report's items (the network fails): 修改 still opens the report, which fetches them itself
		final AtomicInteger failed = new AtomicInteger();
		final AtomicBoolean failing = new AtomicBoolean(true);
		final HttpJsonServer.Method[] detail = new HttpJsonServer.Method[1];
		detail[0] = server.get().getHttp().register("getReimburseDetail", new HttpJsonServer.Method() {
			public Object call(Map<String, String> params, String body) throws ServerError {
				if (failing.get()) {
					failed.incrementAndGet();
					throw new ServerError(ErrorCodes.SERVER_ERROR);
				}
				return detail[0].call(params, body);
			}
		});
		WorkflowMainActivity home = WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.mine(home, "报销单：五月培训差旅：已拒绝");
		NewWorkFlowApprovalActivity a = WorkflowHomeTest.approval(tasks, home, "报销单：五月培训差旅：已拒绝");
		WorkflowHomeTest.row(a, "报销金额：210.00");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return failed.get() > 0;
			}
		});
		JobTestSupport.idleMain();
		assertFalse(JobTestSupport.visibleTexts(a.getWindow().getDecorView()).contains("机场出租车"));
		failing.set(false);
		WorkflowHomeTest.withText(a.findViewById(R.id.ll_modify_layout), a.getString(R.string.modify)).performClick();
		final EditExpensesActivity edit = JobTestSupport.open(a, EditExpensesActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return headerEdit(edit, 0).getText().toString().equals("五月培训差旅");
			}
		});
		assertEquals(edit.getString(R.string.edit_expenses_title), ((TextView) edit.findViewById(R.id.view_title_center)).getText());
		assertEquals("[五月培训差旅, 共2条消费记录，合计164.5元  修改, 45.5, 培训两天]",
				JobTestSupport.visibleTexts(((ListView) edit.findViewById(R.id.plv_create_list)).getChildAt(0)));
	}
}
