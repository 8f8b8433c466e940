package com.garsadex.pocket.expenses.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.activity.purchase.PurchaseChooseListActivity;
import com.garsadex.pocket.expenses.dao.PurchaseDaoImpl;
import com.garsadex.pocket.expenses.service.ApprovalSubmitter;
import com.garsadex.pocket.expenses.vo.ApprovalStepVo;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;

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
import java.util.concurrent.Callable;

/**
 * From the APP tab's expenses, a report from my two purchases synced from the server (none chosen is refused): the approvers of the company's setting, the title it
 * checks, the confirmed total, the finish screen, and the report opened from there, changed and
 * sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateExpensesActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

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

	/** Presses finish, confirms the total and returns the screen that opened next. */
	private static Intent confirm(final CreateExpensesActivity a) throws Exception {
		a.findViewById(R.id.view_title_right).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.base_form_dialog_confirm).performClick();
		Intent next = awaitStarted(a);
		assertEquals(ExpensesApplyFinishActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void reportIsCreatedWithItsApproversThenEditedFromTheFinishScreen() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		// 张伟 approves, the admin pays
		setUpSteps(10003, 10001);
		// the APP tab's expenses: my two purchases on the server, synced, are there to be claimed
		WorkflowHomeTest.startApp(tabs, "报销");
		final ExpensesMainActivity main = JobTestSupport.open(tabs, ExpensesMainActivity.class);
		final ListView rows = (ListView) main.findViewById(R.id.lv_expenses_main);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).contains("2");
			}
		});
		rows.performItemClick(null, 0, 0);
		final PurchaseChooseListActivity choose = JobTestSupport.open(main, PurchaseChooseListActivity.class);
		final ListView lines = (ListView) choose.findViewById(R.id.lv_purchase_choose);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lines.getAdapter() != null;
			}
		});
		assertEquals(2, lines.getAdapter().getCount());
		// nothing chosen: refused
		choose.findViewById(R.id.view_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(choose.getString(R.string.expenses_lines_empty), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(choose));
		lines.setItemChecked(0, true);
		lines.setItemChecked(1, true);
		choose.findViewById(R.id.view_title_right).performClick();

		final CreateExpensesActivity create = Robolectric.buildActivity(CreateExpensesActivity.class, nextStarted(choose))
				.setup().get();
		final ListView approvers = (ListView) create.findViewById(R.id.plv_create_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return approvers.getAdapter().getCount() == 3;
			}
		});
		// the header, the applicant and the approver of the setting
		assertEquals(3, approvers.getAdapter().getCount());

		// no title: refused before the total is shown
		Dialog shown = ShadowDialog.getLatestDialog();
		create.findViewById(R.id.view_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(create.getString(R.string.expenses_title_empty), ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowDialog.getLatestDialog());

		headerEdit(create, 0).setText("三月差旅");
		headerEdit(create, 2).setText("30");
		Intent finish = confirm(create);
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
		assertEquals(id, confirm(edit).getLongExtra("extra_expense_serverid", 0));

		// both purchases are on the report now: none left to claim
		main.onResume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return PurchaseDaoImpl.getInstance().countPurchases() == 0;
			}
		});
	}
}
