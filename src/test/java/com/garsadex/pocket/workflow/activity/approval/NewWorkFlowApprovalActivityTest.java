package com.garsadex.pocket.workflow.activity.approval;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.activity.SplashActivity;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.expenses.activity.ExpenseDeleteListActivity;
import com.garsadex.pocket.expenses.activity.manager.SubmitApprovalStepActivity;
import com.garsadex.pocket.mine.activity.RetrieveDataActivity;
import com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivity;
import com.garsadex.pocket.expenses.activity.manager.WorkFlowEditExpensesAddStepActivity;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.util.StoreMemberChecker;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity;
import com.garsadex.pocket.workflow.activity.apply.account.CreateAccountApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeBindPhoneActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyChangeNameActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyDeleteExpensesActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.ApplyDeleteWorkflowActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateNewLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateLeaveApplyActivity;
import com.garsadex.pocket.workflow.custom.CustomWorkflowApplyActivity;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workflow.widget.EditFieldView;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The approval screen against the stand-in server: an applicant starts applications, the admin
 * approves one and refuses another, the applicant edits the refused one or deletes his own.
 */
@RunWith(RobolectricTestRunner.class)
public class NewWorkFlowApprovalActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static Activity main;

	/** Logs in and opens the main tabs, the screen the approval is then opened from. */
	private static void logIn(String account, String password) throws Exception {
		ServerClock.clearLogin();
		ConnectManager.getInstance().disconnect();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent started = shadowOf(login).getNextStartedActivity();
				if (started != null) {
					main = Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup().get();
				}
				return started != null;
			}
		});
	}

	/** Starts a change-name application (built-in type 13) as the screens do; returns {pid, tid}. */
	private static String[] startChangeName(String reason) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("modifyName", "新名字");
		// the step assignment the screen posts with the form
		body.addProperty("nextTaskID", "admin");
		return startProcess("13", reason, body);
	}

	private static String[] startProcess(String defineId, String reason, JsonObject body) throws Exception {
		JsonObject url = new JsonObject();
		url.addProperty("processDefineId", defineId);
		body.addProperty("reason", reason);
		final String[] result = new String[1];
		WorkflowRequestManager.getInstance().startProcessJson(url, body, new HttpAsyncThread.Callback() {
			public void onStart() {
			}

			public void onResult(String r) {
				result[0] = r == null ? "" : r;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		JsonObject data = new JsonParser().parse(result[0]).getAsJsonObject().getAsJsonObject("data");
		return new String[] { data.get("processInstID").getAsString(), data.get("taskInstID").getAsString() };
	}

	/** 李娜 starts a built-in application of the type with its items' values (item 1, 2, ...); returns {pid, tid}. */
	private static String[] applyAsLina(String type, String reason, String... items) throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		for (int i = 0; i < items.length; i++) {
			values.addProperty(String.valueOf(i + 1), items[i]);
		}
		return startProcess(type, reason, values);
	}

	/** The approval screens opened; closed after each test, so no later test's events reach them. */
	private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<ActivityController<? extends Activity>>();

	@After
	public void closeScreens() {
		for (ActivityController<? extends Activity> screen : OPENED) {
			screen.pause().stop().destroy();
		}
		OPENED.clear();
	}

	private static <T extends Activity> T screen(Class<T> type, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		OPENED.add(screen);
		return screen.get();
	}

	/** Opens the approval screen as the chat's detail title bar does, and waits for its first load. */
	private static NewWorkFlowApprovalActivity open(String[] ids) throws Exception {
		ShadowToast.reset();
		IntentLauncher.WorkflowNavigator.openApprovalFull(main, ids[0], ids[1], "", true, null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final NewWorkFlowApprovalActivity a = screen(NewWorkFlowApprovalActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(a).getAdapter() != null || ShadowToast.getLatestToast() != null;
			}
		});
		return a;
	}

	private static ListView list(Activity a) {
		return ((PullListView) a.findViewById(R.id.plv_steps_list)).getRefreshableView();
	}

	/** The list laid out tall enough to hold its header, rows and footer as children. */
	private static ListView laidOut(Activity a) {
		ListView lv = list(a);
		lv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 720, 4000);
		return lv;
	}

	/** Waits until the laid-out list shows the text: the process history comes after the first load. */
	private static void awaitShown(final Activity a, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(laidOut(a), text, true) != null;
			}
		});
	}

	private static View withText(View v, String text) {
		return find(v, text, false);
	}

	private static View find(View v, String text, boolean part) {
		String shown = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (shown != null && (part ? shown.contains(text) : shown.equals(text)) && v.getVisibility() == View.VISIBLE) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text, part);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String latestToast() {
		View custom = ShadowToast.getLatestToast().getView();
		return custom == null ? ShadowToast.getTextOfLatestToast() : ((TextView) custom).getText().toString();
	}

	/** Types the reason, presses agree or refuse and waits until the screen has reloaded. */
	private static void decide(final NewWorkFlowApprovalActivity a, String reason, int button) throws Exception {
		final ViewGroup bottom = (ViewGroup) a.findViewById(R.id.ll_approval_layout_bottom);
		((EditText) bottom.getChildAt(0)).setText(reason);
		withText(bottom, a.getString(button)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void adminApprovesOneRefusesAnotherAndTheApplicantEditsIt() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		String[] first = startChangeName("入职登记错误");
		String[] second = startChangeName("改回原名");

		logIn("admin@garsadex.example", "Admin@123");
		NewWorkFlowApprovalActivity a = open(first);
		ViewGroup bottom = (ViewGroup) a.findViewById(R.id.ll_approval_layout_bottom);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		// the application and the admin's pending step
		assertEquals(2, list(a).getAdapter().getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount());
		// each item of the form by its label, and nothing of the step assignment posted with it
		assertNotNull(withText(laidOut(a), "理由：入职登记错误"));
		assertNull(find(laidOut(a), "nextTaskID", true));
		// its discussion: the group chat of the process
		a.findViewById(R.id.view_title_right).performClick();
		Intent discuss = shadowOf(a).getNextStartedActivity();
		assertEquals(MoaChatActivity.class.getName(), discuss.getComponent().getClassName());
		assertTrue(discuss.getBooleanExtra("extra_discuss", false));
		assertEquals(first[0], discuss.getStringExtra("extra_session_server_id"));
		decide(a, "同意改名", R.string.workflow_agree);
		awaitShown(a, "\n同意理由：同意改名");
		// the application and the admin's pass; nothing pending any more
		assertEquals(2, list(a).getAdapter().getCount() - list(a).getHeaderViewsCount() - list(a).getFooterViewsCount());

		NewWorkFlowApprovalActivity b = open(second);
		ViewGroup bottomB = (ViewGroup) b.findViewById(R.id.ll_approval_layout_bottom);
		withText(bottomB, b.getString(R.string.workflow_refuse)).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertEquals(b.getString(R.string.workflow_refuse_reason), latestToast());
		assertEquals(View.VISIBLE, bottomB.getVisibility());
		decide(b, "材料不全", R.string.workflow_refuse);

		logIn("lina@garsadex.example", "Lina@2024");
		NewWorkFlowApprovalActivity mine = open(second);
		ViewGroup modify = (ViewGroup) mine.findViewById(R.id.ll_modify_layout);
		assertEquals(View.VISIBLE, modify.getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.ll_approval_layout_bottom).getVisibility());
		withText(modify, mine.getString(R.string.modify)).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(ApplyChangeNameActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Long.parseLong(second[0]), edit.getLongExtra("extra_workflow_process_id", 0));
	}

	private static IDName member(String[] m) {
		IDName id = new IDName();
		id.id = m[0];
		id.realname = m[1];
		return id;
	}

	/** Saves a workflow type as the type admin screens do: one step per executor, its CC list, a one-field form; signed: approvers sign. */
	private static void saveType(String name, String[][] executors, String[][] copyTo, final boolean signed) throws Exception {
		// the admin console's signature setting, which the phone's type screens leave as it is
		ProcessRequestBuilder type = new ProcessRequestBuilder() {
			@Override
			public String buildRequestJson(JsonArray array) {
				JsonObject json = new JsonParser().parse(super.buildRequestJson(array)).getAsJsonObject();
				json.getAsJsonObject("data").addProperty("signatureValid", signed);
				return json.toString();
			}
		};
		type.process.setName(name);
		type.process.setDesc("");
		List<WorkflowStep> steps = new ArrayList<WorkflowStep>();
		for (String[] executor : executors) {
			WorkflowStep step = new WorkflowStep();
			step.setName("审批" + executor[1]);
			step.getExecutors().add(member(executor));
			steps.add(step);
		}
		type.process.addSteps(steps);
		List<IDName> cc = new ArrayList<IDName>();
		for (String[] m : copyTo) {
			cc.add(member(m));
		}
		type.process.addCopyTo(cc);
		// the form: one required line of text
		JsonObject field = new JsonObject();
		field.addProperty("id", "10000");
		field.addProperty("xtype", "textfield");
		field.addProperty("label", "事由");
		field.addProperty("required", true);
		JsonArray form = new JsonArray();
		form.add(field);
		type.process.getFormDesign().add("data", form);
		ProcessStartTask save = new ProcessStartTask(WorkflowUrls.getSaveProcDefUrl(), type, new JsonArray());
		save.execute();
		assertTrue(((BaseWorkflowResp) save.get(20, TimeUnit.SECONDS)).success);
	}

	@Test
	public void memberCopiedToSeesTheApplicationWithoutDeciding() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("用印申请", new String[0][], new String[][] { { "10003", "张伟" } }, false);
		logIn("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		values.addProperty("10000", "合同盖章");
		String[] ids = startProcess("1001", "", values);

		logIn("zhangwei@garsadex.example", "Zw@12345");
		WorkflowEntity item = new WorkflowEntity();
		item.taskType = TaskType.copyto;
		item.processInstanceId = ids[0];
		item.taskInstanceId = ids[1];
		IntentLauncher.WorkflowNavigator.openWorkflowApproval(main, item, "");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WorkflowCCToMeApprovalActivity.class.getName(), intent.getComponent().getClassName());
		final WorkflowCCToMeApprovalActivity cc = screen(WorkflowCCToMeApprovalActivity.class, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(cc).getAdapter() != null;
			}
		});
		assertNotNull(withText(laidOut(cc), "事由：合同盖章"));
		assertEquals(View.GONE, cc.findViewById(R.id.ll_approval_layout_bottom).getVisibility());
		cc.onBackPressed();
		assertTrue(cc.isFinishing());
	}

	@Test
	public void backFromACopyHandsTheEntryBackMarkedRead() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("用印申请", new String[0][], new String[][] { { "10003", "张伟" } }, false);
		logIn("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		values.addProperty("10000", "合同盖章");
		String[] ids = startProcess("1001", "", values);
		logIn("zhangwei@garsadex.example", "Zw@12345");
		WorkflowEntity item = new WorkflowEntity();
		item.taskType = TaskType.copyto;
		item.processInstanceId = ids[0];
		item.taskInstanceId = ids[1];
		IntentLauncher.WorkflowNavigator.openWorkflowApproval(main, item, "");
		WorkflowCCToMeApprovalActivity cc = screen(WorkflowCCToMeApprovalActivity.class, shadowOf(main).getNextStartedActivity());
		cc.findViewById(R.id.view_title_left).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cc).getResultCode());
		assertEquals("1", ((WorkflowEntity) shadowOf(cc).getResultIntent().getParcelableExtra("dataitem")).readState);
	}

	@Test
	public void copyOfTheWebPlatformWithoutTypeOpens() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("用印申请", new String[0][], new String[][] { { "10003", "张伟" } }, false);
		logIn("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		values.addProperty("10000", "合同盖章");
		String[] ids = startProcess("1001", "", values);

		logIn("zhangwei@garsadex.example", "Zw@12345");
		WorkflowEntity item = new WorkflowEntity();
		item.taskType = TaskType.copyto;
		item.taskOrigin = "garsadex";
		item.processInstanceId = ids[0];
		item.taskInstanceId = ids[1];
		IntentLauncher.WorkflowNavigator.openWorkflowApproval(main, item, "");
		final WorkflowCCToMeApprovalActivity cc = screen(WorkflowCCToMeApprovalActivity.class, shadowOf(main).getNextStartedActivity());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(cc).getAdapter() != null;
			}
		});
		assertNotNull(withText(laidOut(cc), "事由：合同盖章"));
	}

	@Test
	public void secondApproverRejectsToTheChosenStep() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("采购申请", new String[][] { { "10001", "王建国" }, { "10003", "张伟" } }, new String[0][], false);

		logIn("lina@garsadex.example", "Lina@2024");
		// the first definition of a fresh server; its tasks are numbered one after the other
		String[] ids = startProcess("1001", "采购电脑", new JsonObject());
		logIn("admin@garsadex.example", "Admin@123");
		decide(open(ids), "", R.string.workflow_agree);

		logIn("zhangwei@garsadex.example", "Zw@12345");
		NewWorkFlowApprovalActivity b = open(new String[] { ids[0], String.valueOf(Long.parseLong(ids[1]) + 1) });
		ViewGroup bottom = (ViewGroup) b.findViewById(R.id.ll_approval_layout_bottom);
		((EditText) bottom.getChildAt(0)).setText("预算不足");
		withText(bottom, b.getString(R.string.workflow_refuse)).performClick();
		Intent toList = shadowOf(b).getNextStartedActivity();
		assertEquals(WorkflowRejectToListActivity.class.getName(), toList.getComponent().getClassName());
		final WorkflowRejectToListActivity list = screen(WorkflowRejectToListActivity.class, toList);
		ListView steps = (ListView) list.findViewById(R.id.lv_workflow_simple_list);
		// the admin's step and the application
		assertEquals(2, steps.getAdapter().getCount());
		steps.performItemClick(null, 0, 0);
		list.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.isFinishing();
			}
		});

		// back at the admin's step, with a new task
		logIn("admin@garsadex.example", "Admin@123");
		NewWorkFlowApprovalActivity again = open(new String[] { ids[0], String.valueOf(Long.parseLong(ids[1]) + 2) });
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_approval_layout_bottom).getVisibility());
		awaitShown(again, "\n" + again.getString(R.string.workflow_me_process));
		awaitShown(again, "\n" + again.getString(R.string.workflow_reason_refuse) + "预算不足");
	}

	/**
	 * The admin refuses the applicant's process; the applicant opens it and presses modify: the edit
	 * screen, once its form (the view shown) has loaded.
	 */
	private static <T extends Activity> T refuseAndEdit(String[] ids, String reason, Class<T> screen, final int form)
			throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		decide(open(ids), reason, R.string.workflow_refuse);
		logIn("lina@garsadex.example", "Lina@2024");
		final NewWorkFlowApprovalActivity mine = open(ids);
		// a toast left from the refusal may end open() before the modify button is shown
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return withText(mine.findViewById(R.id.ll_modify_layout), mine.getString(R.string.modify)) != null;
			}
		});
		withText((ViewGroup) mine.findViewById(R.id.ll_modify_layout), mine.getString(R.string.modify)).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(screen.getName(), edit.getComponent().getClassName());
		final T a = Robolectric.buildActivity(screen, edit).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(form).getVisibility() == View.VISIBLE;
			}
		});
		return a;
	}

	/**
	 * Sends the edited form with the required field blank (refused with the toast), then with the
	 * text: the finish screen of the same process.
	 */
	private static Intent sendAgain(Activity form, EditText field, String toast, String text, String pid)
			throws Exception {
		field.setText(" ");
		form.findViewById(R.id.view_title_right).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertEquals(toast, latestToast());
		field.setText(text);
		form.findViewById(R.id.view_title_right).performClick();
		return finished(form, pid);
	}

	/** The finish screen the form opened once sent: of the same process. */
	private static Intent finished(Activity form, String pid) throws Exception {
		Intent finish = awaitStarted(form);
		assertEquals(WorkflowApplyFinishActivity.class.getName(), finish.getComponent().getClassName());
		assertEquals(pid, finish.getStringExtra("EXTRA_PROCESSINSTID"));
		return finish;
	}

	@Test
	public void applicantEditsHisRefusedCustomApplicationAndStartsItAgain() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("用印申请", new String[][] { { "10001", "王建国" } }, new String[0][], false);
		logIn("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		values.addProperty("10000", "合同盖章");
		String[] ids = startProcess("1001", "", values);
		CustomWorkflowApplyActivity form = refuseAndEdit(ids, "缺少合同编号", CustomWorkflowApplyActivity.class,
				R.id.custom_form_layout);
		// the required field left empty: the form says so and nothing is sent
		View row = (View) withText(form.findViewById(R.id.custom_form_layout), "事由").getParent();
		Intent finish = sendAgain(form, (EditText) row.findViewById(R.id.edit_field_value),
				form.getString(R.string.please_input) + "事由", "合同盖章，编号HT-01", ids[0]);

		// pending with the admin again, with the new text
		logIn("admin@garsadex.example", "Admin@123");
		NewWorkFlowApprovalActivity again = open(new String[] { ids[0], finish.getStringExtra("EXTRA_TASKINSTID") });
		assertEquals(View.VISIBLE, again.findViewById(R.id.ll_approval_layout_bottom).getVisibility());
		awaitShown(again, "合同盖章，编号HT-01");
	}

	@Test
	public void applicantEditsHisRefusedLeaveAndStartsItAgain() throws Exception {
		// the leave form's items: 1 reason, 2 leave type, 3 leave days
		String[] ids = applyAsLina("3", "家中有事", "家中有事", "1",
				"[{\"date\":\"2026-12-21\",\"type\":0},{\"date\":\"2026-12-22\",\"type\":0}]");
		CreateLeaveApplyActivity leave = refuseAndEdit(ids, "请写明事由", CreateLeaveApplyActivity.class, R.id.main_layout);
		EditText reason = (EditText) leave.findViewById(R.id.et_workflow_reason);
		assertEquals("家中有事", reason.getText().toString());
		// the leave type chosen again from its list, where the current one (1, personal leave) is ticked
		TextFieldView type = (TextFieldView) leave.findViewById(R.id.tfv_leavetype);
		assertEquals("事假", type.getTextItemValue().toString());
		type.performClick();
		Intent pick = shadowOf(leave).getNextStartedActivity();
		WorkflowLeaveTypeListActivity types = screen(WorkflowLeaveTypeListActivity.class, pick);
		ListView typeList = (ListView) types.findViewById(R.id.lv_workflow_simple_list);
		assertEquals(0, typeList.getCheckedItemPosition());
		typeList.performItemClick(null, 2, 2);
		shadowOf(leave).receiveResult(pick, Activity.RESULT_OK, shadowOf(types).getResultIntent());
		assertEquals("年假", type.getTextItemValue().toString());
		sendAgain(leave, reason, leave.getString(R.string.input_apply_reason), "家中老人住院", ids[0]);
	}

	@Test
	public void approverSignsBeforeHisAgreementIsSent() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		saveType("用章审批", new String[][] { { "10001", "王建国" } }, new String[0][], true);
		logIn("lina@garsadex.example", "Lina@2024");
		String[] ids = startProcess("1001", "合同盖章", new JsonObject());

		logIn("admin@garsadex.example", "Admin@123");
		final NewWorkFlowApprovalActivity a = open(ids);
		final ViewGroup bottom = (ViewGroup) a.findViewById(R.id.ll_approval_layout_bottom);
		withText(bottom, a.getString(R.string.workflow_agree)).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.signature_pad_layout).getVisibility());
		// not signed yet
		a.findViewById(R.id.ibtn_right).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertEquals(a.getString(R.string.workflow_not_sign_hint), latestToast());
		assertEquals(View.VISIBLE, bottom.getVisibility());

		View pad = a.findViewById(R.id.signature_pad_view);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 20, 0));
		a.findViewById(R.id.ibtn_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, a.findViewById(R.id.signature_pad_layout).getVisibility());
	}

	@Test
	public void applicantDeletesHisPendingApplication() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		String[] ids = startChangeName("写错了");
		final NewWorkFlowApprovalActivity a = open(ids);
		assertEquals(View.GONE, a.findViewById(R.id.ll_approval_layout_bottom).getVisibility());
		withText(laidOut(a), a.getString(R.string.delete)).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.moa_alert_positive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});

		open(ids);
		assertEquals(MoaApplication.getInstance().getString(R.string.workflow_failed_msg), latestToast());
	}

	@Test
	public void applicantEditsHisRefusedNewLeaveAndStartsItAgain() throws Exception {
		// the new leave form's items: 1 reason, 2 leave type, 3 leave times, 4 days
		String[] ids = applyAsLina("14", "家中有事", "家中有事", "1",
				"2026-12-21 09:00~2026-12-21 18:00,2026-12-22 09:00~2026-12-22 12:00,", "1.5");
		resendReason(ids, CreateNewLeaveApplyActivity.class, "家中有事", R.string.input_apply_reason, "家中老人住院");
	}

	/**
	 * The refused application edited on its screen, its reason shown as sent; sent again with the
	 * reason blank (refused with the toast), then with the new text.
	 */
	private static void resendReason(String[] ids, Class<? extends Activity> screen, String sent, int toast,
			String text) throws Exception {
		Activity form = refuseAndEdit(ids, "请补充说明", screen, R.id.main_layout);
		EditText reason = (EditText) form.findViewById(R.id.et_workflow_reason);
		assertEquals(sent, reason.getText().toString());
		sendAgain(form, reason, form.getString(toast), text, ids[0]);
	}

	@Test
	public void applicantEditsHisRefusedOvertimeAndStartsItAgain() throws Exception {
		// the overtime form's items: 1 reason, 2 overtime days, 3 compensation
		String[] ids = applyAsLina("4", "版本上线", "版本上线",
				"[{\"date\":\"2026-12-19\",\"type\":0},{\"date\":\"2026-12-20\",\"type\":1}]", "DaysOff");
		CreateOverTimeApplyActivity overtime = refuseAndEdit(ids, "写明加班内容", CreateOverTimeApplyActivity.class,
				R.id.main_layout);
		assertEquals("1.5" + overtime.getString(R.string.day_unit),
				((TextFieldView) overtime.findViewById(R.id.tfv_over_time_day)).getTextItemValue().toString());
		// the day and compensation fields open their pickers
		overtime.findViewById(R.id.tfv_over_time_day).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.garsadex.pocket.ui.widget.CalendarViewDialog);
		ShadowDialog.getLatestDialog().dismiss();
		overtime.findViewById(R.id.tfv_over_time_pay).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog);
		ShadowDialog.getLatestDialog().dismiss();
		sendAgain(overtime, (EditText) overtime.findViewById(R.id.et_workflow_reason),
				overtime.getString(R.string.please_input_apply_reason), "版本上线，周末值守", ids[0]);
	}

	@Test
	public void applicantEditsHisRefusedAccountApplicationAndStartsItAgain() throws Exception {
		// the account form's items: 1 reason, 2 amount
		String[] ids = applyAsLina("5", "差旅借款", "差旅借款", "300");
		CreateAccountApplyActivity account = refuseAndEdit(ids, "金额有误", CreateAccountApplyActivity.class,
				R.id.main_layout);
		EditFieldView amount = (EditFieldView) account.findViewById(R.id.efv_amount);
		assertEquals("300", amount.getTextItemValue().toString());
		// a zero amount is refused; the amount as typed, with a leading zero, is sent without it
		amount.setTextItemValue("0.00");
		account.findViewById(R.id.view_title_right).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
		assertEquals(account.getString(R.string.input_positive_num_tip), latestToast());
		amount.setTextItemValue("0350");
		sendAgain(account, (EditText) account.findViewById(R.id.et_workflow_reason),
				account.getString(R.string.please_input_apply_reason), "差旅借款，出差上海", ids[0]);
		assertEquals("350", amount.getTextItemValue().toString());
	}

	@Test
	public void applicantEditsHisRefusedApplicationToDeleteAWorkflow() throws Exception {
		// the form's items: 1 reason, 2 the workflow to delete (its id, as the screen sends it)
		logIn("lina@garsadex.example", "Lina@2024");
		String[] target = startChangeName("改名");
		String[] ids = applyAsLina("21", "重复提交", "重复提交", "{\"processInstId\":" + target[0] + "}");
		resendDeleteApplication(ids, ApplyDeleteWorkflowActivity.class, "重复提交，请删除");
	}

	/** The applicant's refused delete application, edited on its screen (the reason required) and sent again. */
	private static void resendDeleteApplication(String[] ids, Class<? extends Activity> screen, String reason)
			throws Exception {
		Activity delete = refuseAndEdit(ids, "请说明原因", screen, R.id.main_layout);
		sendAgain(delete, (EditText) delete.findViewById(R.id.et_workflow_reason),
				delete.getString(R.string.input_delete_reason1), reason, ids[0]);
	}

	@Test
	public void applicantEditsHisRefusedApplicationToDeleteAnExpenseReport() throws Exception {
		// the form's items: 1 reason, 2 the report to delete (its short info, as the screen sends it)
		JsonObject report = new JsonObject();
		report.addProperty("pid", 10002);
		report.addProperty("processInstId", 8001);
		report.addProperty("processName", "差旅报销");
		report.addProperty("reimbNumber", "BX-0001");
		report.addProperty("totalAmount", 320.5);
		String[] ids = applyAsLina("23", "报错金额", "报错金额", report.toString());
		resendDeleteApplication(ids, ApplyDeleteExpensesActivity.class, "金额报错，请删除");
	}

	@Test
	public void applicantEditsHisRefusedReimbursementStepsAndSendsThemAgain() throws Exception {
		// as the step setup sends them (type -20): approver the admin, cashier 张伟, for 李娜 herself
		String[] ids = applyAsLina("-20", "", "{\"reimPid\":10002,\"approve\":[10001],\"cashier\":10003}");
		logIn("admin@garsadex.example", "Admin@123");
		decide(open(ids), "出纳不对", R.string.workflow_refuse);

		// the applicant opens the returned task and modifies the steps
		logIn("lina@garsadex.example", "Lina@2024");
		NewWorkFlowApprovalActivity mine = open(new String[] { ids[0], String.valueOf(Long.parseLong(ids[1]) + 1) });
		withText((ViewGroup) mine.findViewById(R.id.ll_modify_layout), mine.getString(R.string.modify)).performClick();
		Intent edit = shadowOf(mine).getNextStartedActivity();
		assertEquals(WorkFlowEditExpensesAddStepActivity.class.getName(), edit.getComponent().getClassName());
		WorkFlowEditExpensesAddStepActivity steps = screen(WorkFlowEditExpensesAddStepActivity.class, edit);
		assertEquals("张伟", ((TextImageNormalForm) steps.findViewById(R.id.tfv_expense_cashier)).getValue());
		steps.findViewById(R.id.view_title_right).performClick();
		Intent submit = shadowOf(steps).getNextStartedActivity();
		assertEquals(SubmitApprovalStepActivity.class.getName(), submit.getComponent().getClassName());

		SubmitApprovalStepActivity send = screen(SubmitApprovalStepActivity.class, submit);
		send.findViewById(R.id.public_btn).performClick();
		// the same process, with the admin again
		finished(send, ids[0]);
	}

	@Test
	public void applicantEditsHisRefusedNotifyPrivilegeApplicationAndStartsItAgain() throws Exception {
		// the form's items: 1 the privilege asked for, 2 reason
		String[] ids = applyAsLina("2", "发布部门通知", "1", "发布部门通知");
		resendReason(ids, ApplyNotifyPrivilegeActivity.class, "发布部门通知", R.string.please_input_apply_reason,
				"每周发布部门通知");
	}

	@Test
	public void applicantEditsHisRefusedChangeOfBoundPhoneAndStartsItAgain() throws Exception {
		// the form's items: 1 reason, 2 the new device (as the bind-phone screen sends it)
		String[] ids = applyAsLina("24", "换了手机", "换了手机", "{\"name\":\"Pixel\",\"uuid\":\"ab12cd34\"}");
		ApplyChangeBindPhoneActivity form = refuseAndEdit(ids, "写明原因", ApplyChangeBindPhoneActivity.class,
				R.id.main_layout);
		assertEquals("Pixel(" + form.getString(R.string.workflow_device) + "ab12*****)",
				((TextImageNormalForm) form.findViewById(R.id.tfv_new_phone)).getValue());
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText("旧手机丢失");
		form.findViewById(R.id.view_title_right).performClick();
		finished(form, ids[0]);
	}

	@Test
	public void approvedDeleteApplicationsMoveTheirTargetsToTheDeletedLists() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		String[] flow = startChangeName("改名");
		JsonObject steps = new JsonObject();
		steps.addProperty("1", "{\"reimPid\":10002,\"approve\":[10001],\"cashier\":10003}");
		String[] expense = startProcess("-20", "", steps);
		// each delete application names its target as its screen sends it (item 2)
		String[] deleteFlow = applyAsLina("21", "重复提交", "重复提交", "{\"processInstId\":\"" + flow[0] + "\"}");
		String[] deleteExpense = applyAsLina("23", "金额报错", "金额报错", "{\"processInstId\":\"" + expense[0] + "\"}");
		logIn("admin@garsadex.example", "Admin@123");
		decide(open(deleteFlow), "同意删除", R.string.workflow_agree);
		decide(open(deleteExpense), "同意删除", R.string.workflow_agree);

		// the applicant finds each target in its deleted list, and no longer opens it as a live one
		logIn("lina@garsadex.example", "Lina@2024");
		assertEquals(flow[0], deletedOf(R.id.workflow_deleted, WorkflowDeleteListActivity.class));
		assertEquals(expense[0], deletedOf(R.id.expenses_deleted, ExpenseDeleteListActivity.class));
		open(flow);
		assertEquals(MoaApplication.getInstance().getString(R.string.workflow_failed_msg), latestToast());
		open(expense);
		assertEquals(MoaApplication.getInstance().getString(R.string.workflow_failed_msg), latestToast());
	}

	/** Opens the deleted list from the retrieve-data menu; the process id of its only row. */
	private static String deletedOf(int row, Class<? extends WorkflowDeleteListActivity> type) throws Exception {
		RetrieveDataActivity menu = screen(RetrieveDataActivity.class, null);
		menu.findViewById(row).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		final ListView rows = ((PullListView) screen(type, intent).findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount()
						- rows.getFooterViewsCount() > 0;
			}
		});
		assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		return ((WorkflowDeleteListActivity.DeletedWorkflowItem) rows.getAdapter().getItem(rows.getHeaderViewsCount()))
				.processInstId;
	}

	/** Whether the store's member check (store managers, module 9) counts the logged-in user. */
	private static boolean storeManager() throws Exception {
		final Boolean[] member = new Boolean[1];
		StoreMemberChecker.checkMember(new StoreCallback<Boolean>() {
			public void onSuccess(Boolean isMember) {
				member[0] = isMember;
			}

			public void onError(int code, String message) {
				member[0] = null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return member[0] != null;
			}
		});
		return member[0];
	}

	@Test
	public void approvedStorePrivilegeMakesTheApplicantAStoreManager() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		assertFalse(storeManager());
		// as the store item's privilege screen starts it (the store's type -13)
		String[] ids = startProcess("-13", "负责门店采购", new JsonObject());
		logIn("admin@garsadex.example", "Admin@123");
		decide(open(ids), "同意开通", R.string.workflow_agree);
		logIn("lina@garsadex.example", "Lina@2024");
		assertTrue(storeManager());
	}
}
