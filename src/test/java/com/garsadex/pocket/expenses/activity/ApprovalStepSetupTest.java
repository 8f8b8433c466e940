/*
 * Drives the expenses screens through Robolectric: a member opens the expenses app, asks for
 * approval steps, picks an approver and a cashier through the contact chooser and submits them,
 * then the admin logs in and agrees to the resulting task. Finally the reimbursement config is
 * fetched over the network and must hold the picked pids. The server rule serves both logins in
 * one test, and the PushedTasks rule holds the approval screen's controller. Each pick must follow
 * the click that opened the chooser, since picked checks that the chooser was the last screen
 * started.
 */
package com.garsadex.pocket.expenses.activity;

import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.expenses.activity.manager.CheckApprovalStepActivity;
import com.garsadex.pocket.expenses.activity.manager.SubmitApprovalStepActivity;
import com.garsadex.pocket.expenses.net.ExpenseNetService;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * With no reimbursement steps yet, a member asks for them from the expenses app: the approvers and
 * cashier he picks go to the admin as an application; approved, they are the company's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalStepSetupTest {

	/**
	 * One server for the whole test, shared by the member's and the admin's sessions.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * The approval controller built below is stored in this rule.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	/** The chooser hands the contact back, as it does when a pick is confirmed. */
	private static void picked(ActivityController<MyExpensesStepActivity> step, long pid) {
		// Checks that the last started screen is the chooser, then puts the contact for pid into
		// the shared selection and sends the step screen a new intent with has_choose_type 1, as
		// the chooser does on confirm.
		assertEquals(CommonChooseActivity.class.getName(), shadowOf(step.get()).getNextStartedActivity().getComponent()
				.getClassName());
		MoaApplication.getInstance().getContactSelection().setSelectedContacts(Arrays.asList(ContactService.getContact(pid)));
		step.newIntent(new Intent(step.get(), MyExpensesStepActivity.class).putExtra("has_choose_type", 1));
	}

	@Test
	public void memberAsksForStepsAndTheAdminsApprovalSetsThem() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabsWithContacts("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.startApp(tabs, "报销");
		ExpensesMainActivity main = open(tabs, ExpensesMainActivity.class);
		((ListView) main.findViewById(R.id.lv_expenses_main)).performItemClick(null, 1, 1);
		CheckApprovalStepActivity check = open(main, CheckApprovalStepActivity.class);
		((PublicUnModifyPermissionView) check.findViewById(R.id.public_ll)).getBtn().performClick();

		// 张伟 approves, the admin pays
		ActivityController<MyExpensesStepActivity> step = Robolectric.buildActivity(MyExpensesStepActivity.class,
				JobTestSupport.nextStarted(check)).setup();
		// Opens the chooser for approvers; pid 10003 is then picked.
		step.get().chooseApprovers();
		picked(step, 10003);
		// his cell, where the add tile was, shows his avatar and no plus
		JobTestSupport.idleMain();
		// Child 1 of the grid is where the add tile stood before the pick.
		View cell = ((ViewGroup) step.get().findViewById(R.id.add_step)).getChildAt(1);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.img_head).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.img_add).getVisibility());
		// The cashier field opens the chooser again; pid 10001 is picked as cashier.
		step.get().findViewById(R.id.tfv_expense_cashier).performClick();
		picked(step, 10001);
		// The title's right button moves on to the submit screen.
		step.get().findViewById(R.id.view_title_right).performClick();
		SubmitApprovalStepActivity submit = open(step.get(), SubmitApprovalStepActivity.class);
		// the admin to approve them, and the button that sends them
		WorkflowHomeTest.row(submit, "报销审批步骤需提交王建国审批，通过后生效");
		assertEquals(submit.getString(R.string.submit_approval_step_btn),
				((PublicUnModifyPermissionView) submit.findViewById(R.id.public_ll)).getBtn().getText().toString());
		((PublicUnModifyPermissionView) submit.findViewById(R.id.public_ll)).getBtn().performClick();
		// Submitting ends on the workflow finish screen.
		assertEquals(WorkflowApplyFinishActivity.class.getName(), JobTestSupport.awaitStarted(submit).getComponent()
				.getClassName());

		// the admin agrees to the application pushed to him
		WorkflowMainActivity home = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo);
		WorkflowHomeTest.tapTask(home, "李娜的报销审批步骤");
		// Stored in the rule as well as kept locally.
		tasks.approval = Robolectric.buildActivity(NewWorkFlowApprovalActivity.class, JobTestSupport.nextStarted(home))
				.setup();
		ActivityController<NewWorkFlowApprovalActivity> approval = tasks.approval;
		// The bottom bar hides once a decision is sent, which the wait below watches for.
		final ViewGroup bottom = (ViewGroup) approval.get().findViewById(R.id.ll_approval_layout_bottom);
		WorkflowHomeTest.row(approval.get(), approval.get().getString(R.string.workflow_agree));
		// the steps by their people's names
		WorkflowHomeTest.row(approval.get(), "报销审批步骤：审批人 张伟；出纳 王建国");
		WorkflowHomeTest.withText(bottom, approval.get().getString(R.string.workflow_agree)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.GONE;
			}
		});

		// A one-element array lets the thread hand its result to the Callable.
		final JsonObject[] steps = new JsonObject[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each poll runs the request on its own thread and join waits for it, so the check
				// below sees that request's result; waitFor repeats until the config arrives.
				Thread t = new Thread() {
					public void run() {
						ExpenseNetService.Result r = ExpenseNetService.call("getReimburseConfig", new JsonObject());
						// Left null when the call fails, so the poll tries again.
						steps[0] = r.success ? r.data.getAsJsonObject() : null;
					}
				};
				t.start();
				t.join();
				return steps[0] != null;
			}
		});
		// The first approver and the cashier are the pids picked above.
		assertEquals(10003, steps[0].getAsJsonArray("approvers").get(0).getAsLong());
		assertEquals(10001, steps[0].get("cashier").getAsLong());
	}
}
