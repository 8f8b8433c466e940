package com.garsadex.pocket.workflow.manager;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivityTest.call;
import static com.garsadex.pocket.workflow.activity.WorkflowHomeTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.uin.widget.PureEditableForm;
import com.garsadex.pocket.workflow.common.SelectContactActivity;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowDescFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowNameFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowStepFragment;
import com.garsadex.pocket.workflow.manager.fragment.WorkflowTemplateFragment;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeActivity;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeMainActivity;
import com.garsadex.pocket.workflow.manager.edit.ShowCopytoActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Workflow type admin from the workflow home: the company's types synced into the list, and the
 * entry to a new type.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTypeListActivityTest {

	/**
	 * Serves the workflow and login URLs for each test, as the rule around it.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		// Clears any stored login, and the line after it empties the local type table, so each
		// test starts logged out with no synced types.
		ServerClock.clearLogin();
		DaoProvider.getDao(WorkflowTypeEntity.class).deleteBuilder().delete();
	}

	/**
	 * Builds the main tab screen from the intent that JobTestSupport.logIn returns after logging
	 * in, and runs it through setup.
	 */
	private static Activity logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup().get();
	}

	/**
	 * Saves a type with the given name and an empty description and an empty JSON array, blocking
	 * up to 20 seconds for the answer. The test fails unless the server reports success.
	 */
	private static void saveType(String name) throws Exception {
		ProcessRequestBuilder request = new ProcessRequestBuilder();
		request.process.setName(name);
		request.process.setDesc("");
		ProcessStartTask task = new ProcessStartTask(WorkflowUrls.getSaveProcDefUrl(), request, new JsonArray());
		task.execute();
		assertTrue(((BaseWorkflowResp) task.get(20, TimeUnit.SECONDS)).success);
	}

	@Test
	public void typesOfTheCompanyAreListedAndANewOneCanBeStarted() throws Exception {
		Activity main = logIn("admin@garsadex.example", "Admin@123");
		saveType("采购申请");
		saveType("用印申请");

		// openWorkflowMain only starts the home screen on main. The next line takes that intent
		// from main's shadow and builds the screen from it.
		IntentLauncher.WorkflowNavigator.openWorkflowMain(main, false);
		Activity home = Robolectric.buildActivity(WorkflowMainActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		home.findViewById(R.id.view_title_right).performClick();
		Intent types = shadowOf(home).getNextStartedActivity();
		assertEquals(WorkflowTypeListActivity.class.getName(), types.getComponent().getClassName());
		final WorkflowTypeListActivity list = Robolectric.buildActivity(WorkflowTypeListActivity.class, types).setup()
				.get();
		// The row count leaves out header and footer views, so the wait ends once the two types
		// saved above are listed as data rows.
		final ListView rows = ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null
						&& rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2;
			}
		});

		list.findViewById(R.id.new_workflow).performClick();
		Intent create = shadowOf(list).getNextStartedActivity();
		// The name page stays first. Starting from the intent keeps the extras the type list put
		// into it.
		assertEquals(CreateWorkflowTypeActivity.class.getName(), create.getComponent().getClassName());

		// a new type page by page: a name of two characters at least, a template, one step at least
		ActivityController<CreateWorkflowTypeActivity> controller = Robolectric
				.buildActivity(CreateWorkflowTypeActivity.class, create).setup();
		CreateWorkflowTypeActivity type = controller.get();
		((EditText) page(type).getView()).setText("报");
		// A one-character name is refused. The tap leaves the name page in place, which the
		// instanceof check confirms.
		next(type);
		assertTrue(page(type) instanceof WorkflowNameFragment);
		((EditText) page(type).getView()).setText("费用报销");
		next(type);
		assertTrue(page(type) instanceof WorkflowTemplateFragment);
		// Two taps with no template touched pass the template page before the steps page shows.
		next(type);
		next(type);
		assertTrue(page(type) instanceof WorkflowStepFragment);
		// a step with no approver is refused; named, with the admin as its approver, it is listed
		withText(page(type).getView(), type.getString(R.string.add_step)).performClick();
		Dialog empty = ShadowDialog.getLatestDialog();
		((PureEditableForm) empty.findViewById(R.id.pef_step_name_of_edit_approval_dialog)).getEditText().setText("财务审批");
		// The step has a name but no approver, so confirming shows the add-approver toast instead
		// of adding it.
		empty.findViewById(R.id.base_form_dialog_confirm).performClick();
		JobTestSupport.idleMain();
		assertNotNull(withText(ShadowToast.getLatestToast().getView(), type.getString(R.string.pl_add_approval)));
		// The refused dialog is closed here. The addStep that follows can then take its own dialog
		// as the latest one.
		empty.dismiss();
		addStep(type, "财务审批", "王建国");
		// A listed step reads as its number, its name and its approver after a full-width colon.
		assertTrue(JobTestSupport.visibleTexts(page(type).getView()).contains("第1步 财务审批：王建国"));
		next(type);
		assertTrue(page(type) instanceof WorkflowDescFragment);

		// more settings: steps may no longer be skipped
		withText(page(type).getView(), type.getString(R.string.workflow_more_setting)).performClick();
		Intent more = shadowOf(type).getNextStartedActivity();
		WorkflowMoreSettingActivity setting = Robolectric.buildActivity(WorkflowMoreSettingActivity.class, more).setup()
				.get();
		((SwitchTextFieldView) setting.findViewById(R.id.stfv_skip)).setChecked(false);
		// Back on the settings screen sets its result. The next line hands that result to the
		// create screen, which reads the switch's state from it.
		setting.onBackPressed();
		shadowOf(type).receiveResult(more, Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		next(type);
		// The final tap saves the type and opens the second list screen. The define id 1003 read
		// below follows the two types saved at the start, just as the single type saved in
		// editSealType is read back as 1001.
		assertEquals(WorkflowTypeListActivity2.class.getName(), JobTestSupport.awaitStarted(type).getComponent()
				.getClassName());
		JsonObject saved = call(new HttpAsyncThread.Builder().setUrl(WorkflowUrls.getProcessDefUrl())
				.addParam("processDefineId", "1003").setMethod(HttpAsyncThread.RequestMethod.GET))
				.getAsJsonObject("data");
		assertEquals("费用报销", saved.get("name").getAsString());
		// The 0 is the skip switch turned off on the more-settings screen.
		assertEquals(0, saved.get("allowSkip").getAsInt());
		assertEquals("财务审批", saved.getAsJsonArray("activities").get(0).getAsJsonObject().get("name").getAsString());
		// The first step's first executor id is the approver picked in addStep.
		assertEquals("10001", saved.getAsJsonArray("activities").get(0).getAsJsonObject().getAsJsonArray("executors")
				.get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void aTypeIsRenamedAndItsCopiedMembersListed() throws Exception {
		EditWorkflowTypeMainActivity edit = editSealType();
		final ListView items = (ListView) edit.findViewById(R.id.lv_workflow_simple_list);
		shown(items, "抄送人：张伟");

		// the name: one character is refused, two are kept
		items.performItemClick(null, 0, 0);
		Intent rename = shadowOf(edit).getNextStartedActivity();
		EditWorkflowTypeActivity name = Robolectric.buildActivity(EditWorkflowTypeActivity.class, rename).setup().get();
		EditText field = (EditText) name.getSupportFragmentManager().findFragmentById(R.id.fragmentContent).getView();
		field.setText("章");
		// One character: back is refused with a toast, and the rename screen keeps the field for
		// the next try.
		name.onBackPressed();
		JobTestSupport.idleMain();
		assertNotNull(withText(ShadowToast.getLatestToast().getView(), "名称至少两个字"));
		field.setText("合同用章");
		name.onBackPressed();
		// The result of the second back carries the new name, and the edit list then shows it.
		shadowOf(edit).receiveResult(rename, Activity.RESULT_OK, shadowOf(name).getResultIntent());
		shown(items, "名称：合同用章");

		// the members copied, shown in their own list and kept
		items.performItemClick(null, 3, 3);
		Intent copied = shadowOf(edit).getNextStartedActivity();
		ShowCopytoActivity members = Robolectric.buildActivity(ShowCopytoActivity.class, copied).setup().get();
		assertTrue(JobTestSupport.visibleTexts(members.findViewById(android.R.id.list)).contains("张伟"));
		members.onBackPressed();
		// Handing the members screen's result back is what makes the edit screen save the type.
		// The server copy then has the new name and the copied member's id.
		shadowOf(edit).receiveResult(copied, Activity.RESULT_OK, shadowOf(members).getResultIntent());
		JsonObject saved = call(new HttpAsyncThread.Builder().setUrl(WorkflowUrls.getProcessDefUrl())
				.addParam("processDefineId", "1001").setMethod(HttpAsyncThread.RequestMethod.GET)).getAsJsonObject("data");
		assertEquals("合同用章", saved.get("name").getAsString());
		assertEquals("10003", saved.getAsJsonArray("copyto").get(0).getAsJsonObject().get("id").getAsString());
	}

	@Test
	public void aStepRenamedAndGivenAnotherApproverSendsTheApplicationsToHim() throws Exception {
		JobTestSupport.openTabs("zhangwei@garsadex.example", "Zw@12345");
		EditWorkflowTypeMainActivity edit = editSealType();
		ListView items = (ListView) edit.findViewById(R.id.lv_workflow_simple_list);
		shown(items, "审批步骤：1步");
		// Row 2 of the edit list opens the steps.
		items.performItemClick(null, 2, 2);
		Intent opened = shadowOf(edit).getNextStartedActivity();
		EditWorkflowTypeActivity steps = Robolectric.buildActivity(EditWorkflowTypeActivity.class, opened).setup().get();

		// the step tapped: its name and approver in the dialog, both changed, kept when it is closed
		withText(page(steps).getView(), "第1步 主管审批：王建国").performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = ((PureEditableForm) dialog.findViewById(R.id.pef_step_name_of_edit_approval_dialog)).getEditText();
		assertEquals("主管审批", name.getText().toString());
		name.setText("法务审批");
		pickApprover(steps, dialog, "张伟");
		// The dialog is closed with back, not confirm, and the step list still shows both changes.
		dialog.onBackPressed();
		assertTrue(JobTestSupport.visibleTexts(page(steps).getView()).contains("第1步 法务审批：张伟"));
		steps.onBackPressed();
		shadowOf(edit).receiveResult(opened, Activity.RESULT_OK, shadowOf(steps).getResultIntent());
		// Polls the server, because the save after receiveResult runs in the background. The wait
		// ends once the first step has the new name and executor id 10003.
		waitFor(() -> {
			String step = call(new HttpAsyncThread.Builder().setUrl(WorkflowUrls.getProcessDefUrl())
					.addParam("processDefineId", "1001").setMethod(HttpAsyncThread.RequestMethod.GET))
					.getAsJsonObject("data").getAsJsonArray("activities").get(0).toString();
			return step.contains("法务审批") && step.contains("\"10003\"");
		});

		// 李娜's application of the type waits for 张伟
		WorkflowHomeTest.apply(WorkflowHomeTest.home("lina@garsadex.example", "Lina@2024"), "用印申请", "合同盖章");
		WorkflowHomeTest.row(WorkflowHomeTest.home("zhangwei@garsadex.example", "Zw@12345", TaskType.todo), "李娜的用印申请");
	}

	@Test
	public void aStepAddedBeforeTheScreenTurnsIsKeptAndSaved() throws Exception {
		EditWorkflowTypeMainActivity edit = editSealType();
		ListView items = (ListView) edit.findViewById(R.id.lv_workflow_simple_list);
		shown(items, "审批步骤：1步");
		items.performItemClick(null, 2, 2);
		Intent opened = shadowOf(edit).getNextStartedActivity();
		// The controller is kept, because recreate rebuilds the activity. turned.get() then gives
		// the new instance, so steps is read only after it.
		ActivityController<EditWorkflowTypeActivity> turned = Robolectric.buildActivity(EditWorkflowTypeActivity.class, opened)
				.setup();
		addStep(turned.get(), "财务审批", "张伟");
		// Recreating stands for a configuration change. The added step must survive it in saved
		// state.
		turned.recreate();
		EditWorkflowTypeActivity steps = turned.get();
		assertTrue(JobTestSupport.visibleTexts(page(steps).getView()).contains("第2步 财务审批：张伟"));
		steps.onBackPressed();
		shadowOf(edit).receiveResult(opened, Activity.RESULT_OK, shadowOf(steps).getResultIntent());
		// The step count goes from 1 to 2 once the result reaches the edit screen.
		shown(items, "审批步骤：2步");
	}

	/**
	 * The admin's new type, from the APP tab through 管理流程 → 新建: its name, the template (its position on the
	 * templates page) with the form setting switched on (none: 0), one step 主管审批 of his.
	 */
	public static void createType(String name, int template, final int setting) throws Exception {
		// A setting of 0 passes null, and the other overload then never opens the form-setting
		// screen. Any other value is a view id whose switch is turned on before back closes the
		// screen.
		createType(name, template, setting == 0 ? null : new FormSetting() {
			public void set(Activity form) {
				((SwitchTextFieldView) form.findViewById(setting)).setChecked(true);
				form.onBackPressed();
			}
		});
	}

	/** What the admin does on a template's 表单设置 screen, up to closing it. */
	public interface FormSetting {
		/**
		 * The caller hands the screen's result intent back as soon as set returns, so set has to
		 * leave the screen closed with its result set.
		 */
		void set(Activity form) throws Exception;
	}

	/** The same, the template's 表单设置 screen set as setting does (none: not opened). */
	public static void createType(String name, int template, FormSetting setting) throws Exception {
		// Each call logs the admin in again through the workflow home, so it works from any prior
		// state.
		WorkflowMainActivity home = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123");
		home.findViewById(R.id.view_title_right).performClick();
		WorkflowTypeListActivity list = JobTestSupport.open(home, WorkflowTypeListActivity.class);
		list.findViewById(R.id.new_workflow).performClick();
		CreateWorkflowTypeActivity type = JobTestSupport.open(list, CreateWorkflowTypeActivity.class);
		((EditText) page(type).getView()).setText(name);
		next(type);
		ViewGroup templates = (ViewGroup) page(type).getView();
		((ListView) templates.getChildAt(1)).performItemClick(null, template, template);
		if (setting != null) {
			withText(templates, type.getString(R.string.workflow_template_setting)).performClick();
			Intent settings = shadowOf(type).getNextStartedActivity();
			// The settings screen class is read from the started intent, since it differs by
			// template.
			Activity form = Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName())
					.asSubclass(Activity.class), settings).setup().get();
			setting.set(form);
			shadowOf(type).receiveResult(settings, Activity.RESULT_OK, shadowOf(form).getResultIntent());
		}
		// From the templates page, one tap reaches the steps page. After the step, one tap reaches
		// the description page and the last one saves.
		next(type);
		addStep(type, "主管审批", "王建国");
		next(type);
		next(type);
		assertEquals(WorkflowTypeListActivity2.class.getName(), JobTestSupport.awaitStarted(type).getComponent()
				.getClassName());
	}

	/** On a steps page: 添加步骤, the step's name typed and its approver picked in the dialog, then 确定. */
	public static void addStep(FragmentActivity host, String name, String approver) throws Exception {
		// Takes the dialog the add-step tap opens as the latest shown one.
		withText(page(host).getView(), host.getString(R.string.add_step)).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((PureEditableForm) dialog.findViewById(R.id.pef_step_name_of_edit_approval_dialog)).getEditText().setText(name);
		pickApprover(host, dialog, approver);
		dialog.findViewById(R.id.base_form_dialog_confirm).performClick();
		// A closed dialog shows the step was accepted. A step without an approver leaves the
		// dialog open.
		assertFalse(dialog.isShowing());
	}

	/** Taps the step dialog's approver row and picks the colleague in the list it opens. */
	private static void pickApprover(Activity host, Dialog dialog, final String name) throws Exception {
		dialog.findViewById(R.id.tinf_approver_of_edit_approval_dialog).performClick();
		// Robolectric keeps intents started for a result in their own queue as well as in the
		// started list. The equality check after the request code also drains the started list, so
		// later getNextStartedActivity calls on host do not return the picker.
		ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(1092, pick.requestCode);
		assertEquals(pick.intent, shadowOf(host).getNextStartedActivity());
		SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, pick.intent).setup().get();
		final ListView people = (ListView) select.findViewById(R.id.lv_workflow_simple_list);
		// The people load in the background, so the wait ends once the wanted name is visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(people).contains(name);
			}
		});
		// the company's people only: no 系统通知, 应用通知, 沟通助手, 工作汇报 or 任务, which could decide no step
		assertEquals("[王建国, 李娜, 张伟]", JobTestSupport.visibleTexts(people));
		// Clicks each row whose adapter item equals the name. The picker's result intent then
		// carries that person.
		for (int i = 0; i < people.getAdapter().getCount(); i++) {
			if (name.equals(people.getAdapter().getItem(i))) {
				people.performItemClick(null, i, i);
			}
		}
		shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
	}

	/** The admin's type 用印申请 (a step of his, 张伟 copied), opened from 管理流程 on the APP tab's 审批. */
	private static EditWorkflowTypeMainActivity editSealType() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		WorkflowHomeTest.saveType("用印申请");
		WorkflowMainActivity home = WorkflowHomeTest.home("admin@garsadex.example", "Admin@123");
		home.findViewById(R.id.view_title_right).performClick();
		WorkflowTypeListActivity list = JobTestSupport.open(home, WorkflowTypeListActivity.class);
		final ListView rows = ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).contains("用印申请");
			}
		});
		// The first data row sits right after the header views, and the saved type is the only one
		// listed.
		int row = rows.getHeaderViewsCount();
		// a tap, not a double tap: the list ignores taps within half a second of the last one
		JobTestSupport.idleMainFor(2000);
		// The row view is passed as well as its position, since the list's click handler may read
		// it.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return JobTestSupport.open(list, EditWorkflowTypeMainActivity.class);
	}

	private static void shown(final ListView items, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(items).contains(text);
			}
		});
	}

	/**
	 * Idles the main looper first, so that pending fragment transactions are committed before the
	 * fragment shown in fragmentContent is read.
	 */
	private static Fragment page(FragmentActivity type) {
		JobTestSupport.idleMain();
		return type.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
	}

	/**
	 * The title's right button moves to the next page. Idling lets the page change take effect
	 * before page is called again.
	 */
	private static void next(CreateWorkflowTypeActivity type) {
		type.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
	}
}
