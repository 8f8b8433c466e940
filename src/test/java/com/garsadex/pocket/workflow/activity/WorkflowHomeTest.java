package com.garsadex.pocket.workflow.activity;

import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static com.garsadex.pocket.JobTestSupport.near;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.tapOn;
import static com.garsadex.pocket.JobTestSupport.visibleTexts;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.business.template.CustomMultiFromTypeActivity;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.app.activity.AppListAdapter;
import com.garsadex.pocket.app.activity.AppListFragment;
import com.garsadex.pocket.app.d.AppDisplayItem;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.workflow.activity.apply.CreateApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity;
import com.garsadex.pocket.workflow.activity.apply.builtin.NewNotifyPrivilegeActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.leave.CreateNewLeaveApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateLeaveOfficeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateRegularWorkApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.office.CreateUseSealApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateNewOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.overtime.CreateOverTimeApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateNewTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.apply.travel.CreateTravelApplyActivity;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.activity.approval.WorkflowCCToMeApprovalActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.custom.CustomWorkflowApplyActivity;
import com.garsadex.pocket.workflow.custom.SelectRadioItemActivity;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.manager.WorkflowTypeListActivityTest;
import com.garsadex.pocket.workflow.manager.param.IDName;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workflow.widget.CustomFormLayout;
import com.garsadex.pocket.workflow.widget.EditFieldView;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workflow.widget.SwitchTextFieldView;
import com.garsadex.pocket.workreport.wedgit.ImageGridView;
import com.garsadex.pocket.workflow.manager.param.WorkflowStep;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The workflow home, opened from the APP tab: the types a member may apply for, and the tasks the
 * stand-in pushes to the approver, to the members copied and to the applicant.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowHomeTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Rule
	public final PushedTasks tasks = new PushedTasks();

	/**
	 * A test's pushed tasks: none left from an earlier test (a fresh server numbers its processes
	 * from the start again), and the approval it opened closed after it even when it fails, so no
	 * later approval's events reach it.
	 */
	public static class PushedTasks extends ExternalResource {
		public ActivityController<NewWorkFlowApprovalActivity> approval;

		@Override
		protected void before() throws Throwable {
			DaoProvider.getDao(WorkflowEntity.class).deleteBuilder().delete();
		}

		@Override
		protected void after() {
			if (approval != null) {
				approval.pause().stop().destroy();
			}
		}
	}

	/** Logs in from the start and opens the APP tab's 审批 app: the workflow home. */
	public static WorkflowMainActivity home(String account, String password) throws Exception {
		return home(account, password, null);
	}

	/** The same, once a push has brought a task of the type (when one is named). */
	public static WorkflowMainActivity home(String account, String password, TaskType told) throws Exception {
		MoaFragmentTabActivity tabs = openTabs(account, password);
		if (told != null) {
			awaitTask(told);
		}
		startApp(tabs, "审批");
		return open(tabs, WorkflowMainActivity.class);
	}

	/** Taps the built-in app of that name on the APP tab, once the tab lists it. */
	public static void startApp(final MoaFragmentTabActivity tabs, final String name) throws Exception {
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		final AppDisplayItem[] app = new AppDisplayItem[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView list = (RecyclerView) tabs.findViewById(R.id.app_list_recycler);
				for (AppDisplayItem item : list == null ? Arrays.<AppDisplayItem> asList()
						: ((AppListAdapter) list.getAdapter()).getApps()) {
					app[0] = name.equals(item.app.appName) ? item : app[0];
				}
				return app[0] != null;
			}
		});
		((AppListFragment) tabs.getSupportFragmentManager().findFragmentByTag("APP")).onAppClick(app[0].app);
	}

	public static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row holding the text, once the screen (laid out, and its lists on their own) shows it. */
	public static View row(final Activity screen, final String text) throws Exception {
		final View[] found = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shown(screen.getWindow().getDecorView(), text);
				return found[0] != null;
			}
		});
		return (View) found[0].getParent().getParent();
	}

	/** The text's view in the laid-out screen, or in one of its lists laid out on its own. */
	private static View shown(View v, String text) {
		visibleTexts(v);
		View found = withText(v, text);
		if (found == null && v instanceof ListView) {
			return null;
		}
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View list = list(((ViewGroup) v).getChildAt(i));
			found = list == null ? null : shown(list, text);
		}
		return found;
	}

	/** The first list in the view, if any. */
	private static View list(View v) {
		if (v instanceof ListView) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps 我发起的 on the home (again, as the user does) until it lists the text: each state is pushed to the applicant. */
	public static void mine(WorkflowMainActivity home, String text) throws Exception {
		listed(home, R.string.workflow_main_submit, text);
	}

	/** Taps the home's entry (again, as the user does) until its tasks list the text, which a push brings. */
	public static void listed(final WorkflowMainActivity home, final int entry, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				row(home, home.getString(entry)).performClick();
				return shown(home.getWindow().getDecorView(), text) != null;
			}
		});
	}

	/** Sends an application of the type shown on the home, with the reason; returns the finish screen it opened. */
	public static Intent apply(WorkflowMainActivity home, String type, String reason) throws Exception {
		row(home, type).performClick();
		final CreateApplyActivity form = open(home, CreateApplyActivity.class);
		// the form once its view has loaded
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.findViewById(R.id.sv_workflow_content).getVisibility() == View.VISIBLE;
			}
		});
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText(reason);
		form.findViewById(R.id.view_title_right).performClick();
		Intent finish = awaitStarted(form);
		assertEquals(WorkflowApplyFinishActivity.class.getName(), finish.getComponent().getClassName());
		return finish;
	}

	/**
	 * On the "not allowed" hint that from has just started: its button opens the privilege form
	 * (screen), which asks for the reason and is sent with this one; returns the button's text and
	 * what its form showed.
	 */
	public static String applyFromHint(Activity from, Class<? extends NewNotifyPrivilegeActivity> screen, String reason)
			throws Exception {
		Intent asked = awaitStarted(from);
		assertEquals(UnModifyHintActivity.class.getName(), asked.getComponent().getClassName());
		UnModifyHintActivity hint = Robolectric.buildActivity(UnModifyHintActivity.class, asked).setup().get();
		awaitApplyType("22");
		TextView button = ((PublicUnModifyPermissionView) hint.findViewById(R.id.public_ll)).getBtn();
		visibleTexts(hint.getWindow().getDecorView());
		assertTrue(button.isShown() && button.getHeight() > 0);
		String pressed = button.getText().toString();
		button.performClick();
		return pressed + send(open(hint, screen), reason);
	}

	/** The privilege form once loaded, sent with this reason; returns what it showed. */
	public static String send(final NewNotifyPrivilegeActivity apply, String reason) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apply.findViewById(R.id.main_layout).isShown();
			}
		});
		String shown = visibleTexts(apply.findViewById(R.id.main_layout));
		EditText reasonEdit = (EditText) apply.findViewById(R.id.et_workflow_reason);
		assertEquals(apply.getString(R.string.input_apply_reason), reasonEdit.getHint().toString());
		reasonEdit.setText(reason);
		apply.findViewById(R.id.view_title_right).performClick();
		assertEquals(WorkflowApplyFinishActivity.class.getName(), awaitStarted(apply).getComponent().getClassName());
		return shown;
	}

	/** Taps the home's task whose type reads text. */
	public static void tapTask(Activity home, String text) throws Exception {
		row(home, text);
		ListView tasks = (ListView) home.findViewById(R.id.lv_workflow_task);
		for (int i = tasks.getHeaderViewsCount(); i < tasks.getAdapter().getCount(); i++) {
			if (text.equals(((WorkflowEntity) tasks.getAdapter().getItem(i)).type)) {
				tasks.performItemClick(null, i, i);
				return;
			}
		}
		fail("no task " + text);
	}

	/** Opens the home's task and agrees to it once its approval shows the button; returns that approval. */
	public static NewWorkFlowApprovalActivity agree(PushedTasks tasks, WorkflowMainActivity home, String task)
			throws Exception {
		return decide(tasks, home, task, "", R.string.workflow_agree);
	}

	/** Opens the home's task (closing the approval opened before) and returns its approval. */
	public static NewWorkFlowApprovalActivity approval(PushedTasks tasks, WorkflowMainActivity home, String task)
			throws Exception {
		tapTask(home, task);
		Intent opened = nextStarted(home);
		assertEquals(NewWorkFlowApprovalActivity.class.getName(), opened.getComponent().getClassName());
		if (tasks.approval != null) {
			tasks.approval.pause().stop().destroy();
		}
		tasks.approval = Robolectric.buildActivity(NewWorkFlowApprovalActivity.class, opened).setup();
		return tasks.approval.get();
	}

	/** The same, decided with the reason by the button once its approval shows it. */
	public static NewWorkFlowApprovalActivity decide(PushedTasks tasks, WorkflowMainActivity home, String task,
			String reason, int button) throws Exception {
		NewWorkFlowApprovalActivity approval = approval(tasks, home, task);
		final ViewGroup bottom = (ViewGroup) approval.findViewById(R.id.ll_approval_layout_bottom);
		row(approval, approval.getString(R.string.workflow_agree));
		((EditText) bottom.getChildAt(0)).setText(reason);
		withText(bottom, approval.getString(button)).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bottom.getVisibility() == View.GONE;
			}
		});
		return approval;
	}

	/** Waits until the types a member may start, synced, hold the built-in one of this type. */
	public static void awaitApplyType(final String typeId) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !WorkflowTypeDao.getInstance().queryWorkflowTypes(typeId, WorkflowTypeDao.TYPE_APPLY).isEmpty();
			}
		});
	}

	/** Waits until a push has written a task of the type into the local workflow table. */
	static void awaitTask(final TaskType type) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !WorkflowDbHelper.getInstance().queryByTaskType(type).isEmpty();
			}
		});
	}

	/** A type from the blank template as the type screens save it: a step for each approver {pid, name} (none: the admin approves), 张伟 is copied. */
	public static void saveType(String name, String[]... approvers) throws Exception {
		ProcessRequestBuilder type = new ProcessRequestBuilder();
		type.process.setName(name);
		type.process.setDesc("");
		List<WorkflowStep> steps = new ArrayList<WorkflowStep>();
		for (String[] approver : approvers.length == 0 ? new String[][] { { "10001", "王建国" } } : approvers) {
			WorkflowStep step = new WorkflowStep();
			step.setName("主管审批");
			step.getExecutors().add(member(approver[0], approver[1]));
			steps.add(step);
		}
		type.process.addSteps(steps);
		type.process.addCopyTo(Arrays.asList(member("10003", "张伟")));
		ProcessStartTask save = new ProcessStartTask(WorkflowUrls.getSaveProcDefUrl(), type, new JsonArray());
		save.execute();
		assertTrue(((BaseWorkflowResp) save.get(20, TimeUnit.SECONDS)).success);
	}

	private static IDName member(String id, String name) {
		IDName m = new IDName();
		m.id = id;
		m.realname = name;
		return m;
	}

	@Test
	public void memberAppliesFromTheHomeAndTheApproverCopiedMemberAndApplicantAreTold() throws Exception {
		openTabs("admin@garsadex.example", "Admin@123");
		saveType("用印申请");

		// 李娜: the type under 发起申请, its form, sent
		WorkflowMainActivity home = home("lina@garsadex.example", "Lina@2024");
		apply(home, "用印申请", "合同盖章");
		// under 我发起的 from when it is sent, undecided
		mine(home, "用印申请：审批中");

		// the admin: pushed to 待我审批, opened and agreed
		home = home("admin@garsadex.example", "Admin@123", TaskType.todo);
		row(agree(tasks, home, "李娜的用印申请"), "理由：合同盖章");

		// 张伟, copied: under 抄送我的
		home = home("zhangwei@garsadex.example", "Zw@12345", TaskType.copyto);
		row(home, home.getString(R.string.workflow_main_copyto)).performClick();
		tapTask(home, "李娜的用印申请");
		Intent cc = nextStarted(home);
		assertEquals(WorkflowCCToMeApprovalActivity.class.getName(), cc.getComponent().getClassName());

		// 李娜, logged in again: the decision under 我发起的, on its one row
		home = home("lina@garsadex.example", "Lina@2024");
		mine(home, "用印申请：已通过");
		ListView tasks = (ListView) home.findViewById(R.id.lv_workflow_task);
		assertEquals(1, tasks.getAdapter().getCount() - tasks.getHeaderViewsCount());
	}

	/** The text of the toast shown last (a custom toast's view, else its text). */
	private static String toast() {
		com.garsadex.pocket.JobTestSupport.idleMain();
		View custom = ShadowToast.getLatestToast().getView();
		return custom instanceof TextView ? ((TextView) custom).getText().toString()
				: custom == null ? ShadowToast.getTextOfLatestToast() : visibleTexts(custom);
	}

	/** The template's form of the type on 李娜's home, once loaded (its content shown). */
	private static <T extends Activity> T form(String type, Class<T> screen, final int content) throws Exception {
		WorkflowMainActivity home = home("lina@garsadex.example", "Lina@2024");
		row(home, type).performClick();
		final T form = open(home, screen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.findViewById(content).getVisibility() == View.VISIBLE;
			}
		});
		return form;
	}

	/** Sends the form; its finish screen opens. */
	private static void send(Activity form) throws Exception {
		form.findViewById(R.id.view_title_right).performClick();
		assertEquals(WorkflowApplyFinishActivity.class.getName(), awaitStarted(form).getComponent().getClassName());
	}

	/** The admin's approval of 李娜's application of the type, pushed to his 待我审批, once it shows the lines. */
	private NewWorkFlowApprovalActivity approvalOf(String type, String... lines) throws Exception {
		WorkflowMainActivity home = home("admin@garsadex.example", "Admin@123", TaskType.todo);
		NewWorkFlowApprovalActivity approval = approval(tasks, home, "李娜的" + type);
		for (String line : lines) {
			row(approval, line);
		}
		return approval;
	}

	/** Taps the row of the form that reads the label. */
	private static void tapRow(Activity form, String row) {
		View tapped = withText(form.getWindow().getDecorView(), row);
		while (!(tapped instanceof TextFieldView)) {
			tapped = (View) tapped.getParent();
		}
		tapped.performClick();
	}

	/** Taps the row of the form, then picks on the wheels it opens the day (days from today), the hour and minute. */
	private static void pickTime(Activity form, String row, int days, int hour, int minute) {
		tapRow(form, row);
		pickOnWheels(ShadowDialog.getLatestDialog(), days, hour, minute);
	}

	/** On the day, hour and minute wheels of the picker: the day (days from the one shown), the hour and minute, then 确定, which closes it. */
	public static void pickOnWheels(Dialog picker, int days, int hour, int minute) {
		List<WheelView> wheels = wheels(picker.getWindow().getDecorView(), new ArrayList<WheelView>());
		wheels.get(0).setCurrentItem(wheels.get(0).getCurrentItem() + days);
		wheels.get(1).setCurrentItem(hour);
		wheels.get(2).setCurrentItem(minute);
		picker.findViewById(R.id.txt_ok).performClick();
		assertFalse(picker.isShowing());
	}

	public static List<WheelView> wheels(View v, List<WheelView> out) {
		if (v instanceof WheelView) {
			out.add((WheelView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			wheels(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}

	/** The day, days from today, as the forms write it. */
	public static String day(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
	}

	/** Types the text into the form's row that reads the label. */
	private static void type(Activity form, String row, String text) {
		((EditText) ((View) withText(form.getWindow().getDecorView(), row).getParent())
				.findViewById(R.id.edit_field_value)).setText(text);
	}

	/** Taps the row of the form, then the day in the date picker it opens. */
	private static void pickDate(Activity form, String row, int year, int month, int day) {
		tapRow(form, row);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
	}

	/** Fills the travel form's rows, leaving in 3 days at 09:00 and back in 5 at 18:30, and sends it. */
	private static void travel(Activity form, String places, String transport, String reason) throws Exception {
		assertEquals("[出差地点, , 出发时间, , 返回时间, , 交通工具, , 事由, ]",
				visibleTexts(form.findViewById(R.id.custom_form_layout)));
		type(form, "出差地点", places);
		pickTime(form, "出发时间", 3, 9, 0);
		pickTime(form, "返回时间", 5, 18, 30);
		type(form, "交通工具", transport);
		type(form, "事由", reason);
		send(form);
	}

	@Test
	public void aTravelApplicationAsksForItsRowsAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("出差申请", 6, 0);
		CreateTravelApplyActivity form = form("出差申请", CreateTravelApplyActivity.class, R.id.custom_form_layout);
		// sent untouched: the first row is asked for and nothing is sent
		form.findViewById(R.id.view_title_right).performClick();
		assertEquals("请输入出差地点", toast());
		assertNull(nextStarted(form));
		travel(form, "杭州、宁波", "高铁", "拜访杭州客户");
		approvalOf("出差申请", "出差地点：杭州、宁波", "出发时间：" + day(3) + " 09:00", "返回时间：" + day(5) + " 18:30",
				"交通工具：高铁", "事由：拜访杭州客户");
	}

	@Test
	public void aRefusedTravelOpensToBeChangedWithWhatWasSentAndItsApproverReadsTheChange() throws Exception {
		WorkflowTypeListActivityTest.createType("出差申请", 6, 0);
		travel(form("出差申请", CreateTravelApplyActivity.class, R.id.custom_form_layout), "杭州、宁波", "高铁", "拜访杭州客户");
		decide(tasks, home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的出差申请", "请加上温州",
				R.string.workflow_refuse);
		// 李娜: 我发起的 → the refused one → 修改: her rows as she sent them; one changed and sent again
		WorkflowMainActivity home = home("lina@garsadex.example", "Lina@2024");
		CustomWorkflowApplyActivity edit = modify(home, "出差申请");
		assertEquals("[出差地点, 杭州、宁波, 出发时间, " + day(3) + " 09:00, 返回时间, " + day(5) + " 18:30, 交通工具, 高铁, 事由, 拜访杭州客户]",
				visibleTexts(edit.findViewById(R.id.custom_form_layout)));
		type(edit, "出差地点", "杭州、宁波、温州");
		send(edit);
		mine(home, "出差申请：审批中");
		// 王建国: the same application, pending again with the change
		NewWorkFlowApprovalActivity again = approvalOf("出差申请", "出差地点：杭州、宁波、温州", "返回时间：" + day(5) + " 18:30");
		assertTrue(visibleTexts(again.getWindow().getDecorView()).contains("\n拒绝理由：请加上温州"));
	}

	/** 李娜's 我发起的 → her refused application of the type → 修改: its form, once shown. */
	private CustomWorkflowApplyActivity modify(WorkflowMainActivity home, String type) throws Exception {
		return modify(home, type, CustomWorkflowApplyActivity.class, R.id.custom_form_layout);
	}

	/** The same on the screen the type's applications are made on, once its content shows. */
	private <T extends Activity> T modify(WorkflowMainActivity home, String type, Class<T> screen, final int content)
			throws Exception {
		mine(home, type + "：已拒绝");
		NewWorkFlowApprovalActivity refused = approval(tasks, home, type + "：已拒绝");
		row(refused, refused.getString(R.string.modify));
		withText(refused.findViewById(R.id.ll_modify_layout), refused.getString(R.string.modify)).performClick();
		final T edit = open(refused, screen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.findViewById(content).isShown();
			}
		});
		return edit;
	}

	/** On the blank template's 表单设置: 添加 a row of the name, a 单选 of the options when there are any, else 单行文本. */
	private static void addRow(Activity designer, String name, String... options) {
		visibleTexts(designer.getWindow().getDecorView());
		designer.findViewById(R.id.add_form_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.form_field_dialog_input)).setText(name);
		if (options.length > 0) {
			dialog.findViewById(R.id.form_field_dialog_type_row).performClick();
			Intent pick = nextStarted(designer);
			Activity type = Robolectric.buildActivity(CustomMultiFromTypeActivity.class, pick).setup().get();
			// each type's row reads its name, and a tap on it marks it; 单选 last
			for (String kind : new String[] { "单行文本", "多行文本", "数字", "日期", "单选" }) {
				View row = (View) withText(type.getWindow().getDecorView(), kind).getParent();
				tapOn(row);
				assertTrue(kind, row.findViewById(R.id.form_item_select).isShown());
			}
			ViewGroup values = (ViewGroup) type.findViewById(R.id.container);
			for (String option : options) {
				withText(values, type.getString(R.string.add_tag)).performClick();
				((EditText) values.getChildAt(values.getChildCount() - 2).findViewById(R.id.edit_unit_content)).setText(option);
			}
			type.findViewById(R.id.view_title_left).performClick();
			shadowOf(designer).receiveResult(pick, Activity.RESULT_OK, shadowOf(type).getResultIntent());
		}
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
	}

	@Test
	public void aPickedOptionReadsToItsApproverAsItsTextAlsoWhenChanged() throws Exception {
		WorkflowTypeListActivityTest.createType("用车申请", 0, designer -> {
			addRow(designer, "车辆类型", "轿车", "货车", "客车");
			addRow(designer, "用车事由");
			assertTrue(visibleTexts(designer.getWindow().getDecorView()).contains("字段类型: 单选选填"));
			designer.findViewById(R.id.view_title_right).performClick();
		});
		CustomWorkflowApplyActivity form = form("用车申请", CustomWorkflowApplyActivity.class, R.id.custom_form_layout);
		tapRow(form, "车辆类型");
		Intent pick = nextStarted(form);
		SelectRadioItemActivity options = Robolectric.buildActivity(SelectRadioItemActivity.class, pick).setup().get();
		ListView list = (ListView) options.findViewById(android.R.id.list);
		visibleTexts(list);
		View bus = withText(list, "客车");
		while (bus.getParent() != list) {
			bus = (View) bus.getParent();
		}
		list.performItemClick(bus, list.indexOfChild(bus), 0);
		com.garsadex.pocket.JobTestSupport.idleMainFor(300);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		type(form, "用车事由", "厂区用车");
		send(form);
		decide(tasks, home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的用车申请", "请写明时段",
				R.string.workflow_refuse);
		assertTrue(visibleTexts(tasks.approval.get().getWindow().getDecorView()).contains("车辆类型：客车"));
		// 李娜 changes the reason only and sends it again; the option still reads as its text
		WorkflowMainActivity home = home("lina@garsadex.example", "Lina@2024");
		CustomWorkflowApplyActivity edit = modify(home, "用车申请");
		type(edit, "用车事由", "厂区用车 8:00-10:00");
		send(edit);
		mine(home, "用车申请：审批中");
		approvalOf("用车申请", "车辆类型：客车", "用车事由：厂区用车 8:00-10:00");
	}

	@Test
	public void aSealApplicationNamesItsFilesRowAboveItsPictures() throws Exception {
		WorkflowTypeListActivityTest.createType("用印申请", 11, R.id.stfv_file);
		CreateUseSealApplyActivity form = form("用印申请", CreateUseSealApplyActivity.class, R.id.custom_form_layout);
		CustomFormLayout rows = (CustomFormLayout) form.findViewById(R.id.custom_form_layout);
		visibleTexts(form.getWindow().getDecorView());
		View label = withText(rows, "用印文件");
		ImageGridView grid = rows.getImageGridView();
		assertTrue(label.isShown() && grid.isShown() && grid.getHeight() > 0);
		int[] labelAt = new int[2];
		int[] gridAt = new int[2];
		label.getLocationInWindow(labelAt);
		grid.getLocationInWindow(gridAt);
		assertTrue(labelAt[1] + label.getHeight() <= gridAt[1]);
	}

	@Test
	public void aTravelToSeveralPlacesAsksForThemAndItsTransport() throws Exception {
		WorkflowTypeListActivityTest.createType("多地出差", 7, R.id.stfv_vehicle);
		travel(form("多地出差", CreateNewTravelApplyActivity.class, R.id.custom_form_layout), "北京、天津、石家庄", "飞机", "华北巡检");
		approvalOf("多地出差", "出差地点：北京、天津、石家庄", "交通工具：飞机");
	}

	@Test
	public void aTravelToSeveralPlacesLeftAsItsTemplateAsksForThePlacesAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("多城出差", 7, 0);
		CreateNewTravelApplyActivity form = form("多城出差", CreateNewTravelApplyActivity.class, R.id.custom_form_layout);
		assertEquals("[出差地点, , 出发时间, , 返回时间, , 事由, ]", visibleTexts(form.findViewById(R.id.custom_form_layout)));
		type(form, "出差地点", "上海、苏州");
		pickTime(form, "出发时间", 3, 9, 0);
		pickTime(form, "返回时间", 5, 18, 30);
		type(form, "事由", "华东客户回访");
		send(form);
		approvalOf("多城出差", "出差地点：上海、苏州", "出发时间：" + day(3) + " 09:00", "事由：华东客户回访");
	}

	/** Taps the day of the month the calendar dialog shows, where it is drawn on a 720 px wide screen. */
	private static void tapDay(Dialog dialog, int day) {
		View decor = dialog.getWindow().getDecorView();
		visibleTexts(decor);
		View calendar = ((ViewGroup) ((View) withText(decor, dialog.getContext().getString(R.string.confirm))
				.getParent())).getChildAt(0);
		float density = calendar.getResources().getDisplayMetrics().density;
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		float x = calendar.getWidth() / 7f * (cell % 7 + 0.5f);
		float y = (44 + 30 + 44 * (cell / 7) + 22) * density;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	/** Picks one photo of the colour in the gallery from the form's picture row; returns the colour. */
	private static int galleryPhoto(Activity form, int colour) throws Exception {
		ViewGroup pictures = pictures(form.getWindow().getDecorView());
		pictures.getChildAt(pictures.getChildCount() - 1).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(1).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(gallery.intent, nextStarted(form));
		File file = new File(form.getCacheDir(), "病历" + colour + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				"extra_output_photo_path_selected", new ArrayList<String>(Arrays.asList(file.getAbsolutePath()))));
		return colour;
	}

	/** The form's picture row. */
	private static ViewGroup pictures(View v) {
		for (int i = 0; !(v instanceof ImageGridView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewGroup found = pictures(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof ImageGridView ? (ViewGroup) v : null;
	}

	/** Waits until the screen, laid out and drawn, shows the colour of a picture somewhere. */
	private static void awaitPicture(final Activity screen, final int colour) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shows(screen, colour);
			}
		});
	}

	/** Whether the screen, laid out and drawn, shows the colour somewhere. */
	private static boolean shows(Activity screen, int colour) {
		com.garsadex.pocket.JobTestSupport.idleMainFor(300);
		View root = screen.getWindow().getDecorView();
		visibleTexts(root);
		Bitmap shown = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shown));
		for (int y = 0; y < 1280; y += 20) {
			for (int x = 0; x < 720; x += 20) {
				if (near(shown.getPixel(x, y), colour)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLeaveReadsToItsApproverAsTheApplicantFilledItIn() throws Exception {
		WorkflowTypeListActivityTest.createType("年假申请", 1, R.id.stfv_leavetype);
		CreateLeaveApplyActivity form = form("年假申请", CreateLeaveApplyActivity.class, R.id.main_layout);
		// its rows named, its reason box with a hint
		assertEquals("请假类型", ((TextFieldView) form.findViewById(R.id.tfv_leavetype)).getItemLabelTextView().getText()
				.toString());
		EditText reason = (EditText) form.findViewById(R.id.et_workflow_reason);
		assertEquals(form.getString(R.string.input_apply_reason), reason.getHint().toString());
		// the 10th whole, the 11th in the morning (a second tap)
		pickDays(form, R.id.ltv_leave_time, 10, 11, 11);
		assertEquals("1.5天", ((TextFieldView) form.findViewById(R.id.ltv_leave_time)).getTextItemValue().toString());
		pickLeaveType(form, 2);
		reason.setText("回老家");
		int photo = galleryPhoto(form, Color.rgb(40, 160, 70));
		send(form);

		String month = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date());
		awaitPicture(approvalOf("年假申请", "请假时间：1.5天（" + month + "10 全天、" + month + "11 上午）", "请假类型：年假",
				"事由：回老家", "拍照凭证"), photo);
	}

	@Test
	public void aLeaveWhoseTypeLeavesPicturesOptionalIsSentWithout() throws Exception {
		WorkflowTypeListActivityTest.createType("调休申请", 1, new WorkflowTypeListActivityTest.FormSetting() {
			public void set(Activity setting) {
				((SwitchTextFieldView) setting.findViewById(R.id.stfv_force_submit_photo)).setChecked(false);
				setting.onBackPressed();
			}
		});
		CreateLeaveApplyActivity form = form("调休申请", CreateLeaveApplyActivity.class, R.id.main_layout);
		pickDays(form, R.id.ltv_leave_time, 10);
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText("周末值班调休");
		send(form);
	}

	/** Taps the form's days row, then each day in the calendar it opens, then 确定. */
	private static void pickDays(Activity form, int row, int... days) {
		form.findViewById(row).performClick();
		Dialog calendar = ShadowDialog.getLatestDialog();
		for (int day : days) {
			tapDay(calendar, day);
		}
		withText(calendar.getWindow().getDecorView(), form.getString(R.string.confirm)).performClick();
	}

	/** Taps the leave form's 请假类型 row, then the type at that place in the list it opens. */
	private static void pickLeaveType(Activity form, int place) {
		form.findViewById(R.id.tfv_leavetype).performClick();
		Intent pick = nextStarted(form);
		WorkflowLeaveTypeListActivity types = Robolectric.buildActivity(WorkflowLeaveTypeListActivity.class, pick).setup()
				.get();
		((ListView) types.findViewById(R.id.lv_workflow_simple_list)).performItemClick(null, place, place);
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(types).getResultIntent());
	}

	/** 王建国 refuses 李娜's application of the type, pushed to his 待我审批, for the reason; returns her home, logged in again. */
	private WorkflowMainActivity refuse(String type, String why) throws Exception {
		decide(tasks, home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的" + type, why,
				R.string.workflow_refuse);
		return home("lina@garsadex.example", "Lina@2024");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRefusedLeaveOpensOnItsOwnScreenWithItsDaysTypeAndPicturesAndItsApproverReadsTheChange() throws Exception {
		WorkflowTypeListActivityTest.createType("门站请假", 1, R.id.stfv_leavetype);
		CreateLeaveApplyActivity form = form("门站请假", CreateLeaveApplyActivity.class, R.id.main_layout);
		pickDays(form, R.id.ltv_leave_time, 10, 11);
		pickLeaveType(form, 1);
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText("腰椎复查");
		int film = galleryPhoto(form, Color.rgb(40, 160, 70));
		int note = galleryPhoto(form, Color.rgb(200, 60, 40));
		send(form);
		WorkflowMainActivity home = refuse("门站请假", "请补一天理疗");
		// 李娜's 修改: the leave screen with her days, type, reason and both pictures
		CreateLeaveApplyActivity edit = modify(home, "门站请假", CreateLeaveApplyActivity.class, R.id.main_layout);
		String shown = visibleTexts(edit.getWindow().getDecorView());
		assertTrue(shown, shown.contains("请假类型, 病假") && shown.contains("请假时间, 2天") && shown.contains("腰椎复查"));
		awaitPicture(edit, film);
		awaitPicture(edit, note);
		// the reason cleared and sent: asked for, nothing sent
		EditText reason = (EditText) edit.findViewById(R.id.et_workflow_reason);
		reason.setText("");
		edit.findViewById(R.id.view_title_right).performClick();
		assertEquals(edit.getString(R.string.input_apply_reason), toast());
		assertNull(nextStarted(edit));
		// a third day and the reason again, sent: 王建国 reads the change
		pickDays(edit, R.id.ltv_leave_time, 12);
		reason.setText("腰椎复查及理疗");
		send(edit);
		mine(home, "门站请假：审批中");
		String month = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date());
		NewWorkFlowApprovalActivity again = approvalOf("门站请假", "请假时间：3天（" + month + "10 全天、" + month + "11 全天、"
				+ month + "12 全天）", "请假类型：病假", "事由：腰椎复查及理疗");
		awaitPicture(again, film);
		awaitPicture(again, note);
	}

	@Test
	public void anOvertimeAsksForItsCompensationAndReadsToItsApproverAsFilledIn() throws Exception {
		WorkflowTypeListActivityTest.createType("周末加班", 3, R.id.stfv_overtime_pay);
		CreateOverTimeApplyActivity form = form("周末加班", CreateOverTimeApplyActivity.class, R.id.main_layout);
		// its rows named, its reason box with a hint
		String shown = visibleTexts(form.getWindow().getDecorView());
		assertTrue(shown, shown.contains("加班时间") && shown.contains("加班补偿"));
		EditText reason = (EditText) form.findViewById(R.id.et_workflow_reason);
		assertEquals(form.getString(R.string.input_apply_reason), reason.getHint().toString());
		pickDays(form, R.id.tfv_over_time_day, 12);
		pickPay(form, 0);
		reason.setText("版本上线");
		send(form);
		String month = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date());
		approvalOf("周末加班", "加班时间：1天（" + month + "12 全天）", "补偿方式：调休", "事由：版本上线");
	}

	/** Taps the overtime form's 加班补偿 row, then the choice at that place (调休, 加班费) in the list it opens. */
	private static void pickPay(Activity form, int place) {
		form.findViewById(R.id.tfv_over_time_pay).performClick();
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(place).performClick();
	}

	@Test
	public void aRefusedOvertimeOpensOnItsOwnScreenWithItsDaysAndCompensationAndItsApproverReadsTheChange() throws Exception {
		WorkflowTypeListActivityTest.createType("周末加班", 3, R.id.stfv_overtime_pay);
		CreateOverTimeApplyActivity form = form("周末加班", CreateOverTimeApplyActivity.class, R.id.main_layout);
		pickDays(form, R.id.tfv_over_time_day, 12);
		pickPay(form, 0);
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText("版本上线");
		send(form);
		WorkflowMainActivity home = refuse("周末加班", "请改为加班费");
		// 李娜's 修改: the overtime screen with her day, compensation and reason; changed to 加班费 and sent
		CreateOverTimeApplyActivity edit = modify(home, "周末加班", CreateOverTimeApplyActivity.class, R.id.main_layout);
		String shown = visibleTexts(edit.getWindow().getDecorView());
		assertTrue(shown, shown.contains("加班时间, 1天, 加班补偿, 调休, 版本上线"));
		pickPay(edit, 1);
		send(edit);
		mine(home, "周末加班：审批中");
		String month = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date());
		approvalOf("周末加班", "加班时间：1天（" + month + "12 全天）", "补偿方式：加班费", "事由：版本上线");
	}

	/** Taps the text view that shows the hint, then the day and the time in the pickers it opens. */
	private static void pickDayAndTime(Activity form, ViewGroup row, String hint, int day, int hour) {
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof TextView && hint.equals(String.valueOf(((TextView) row.getChildAt(i)).getHint()))) {
				row.getChildAt(i).performClick();
			}
		}
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		com.garsadex.pocket.JobTestSupport.idleMain();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aLeaveByTheHourReadsToItsApproverWithItsTimesAndDays() throws Exception {
		WorkflowTypeListActivityTest.createType("按时请假", 2, 0);
		CreateNewLeaveApplyActivity form = form("按时请假", CreateNewLeaveApplyActivity.class, R.id.main_layout);
		// its rows named, its boxes with hints
		assertFalse(withText(form.getWindow().getDecorView(), "请假类型").isShown());
		EditFieldView days = (EditFieldView) form.findViewById(R.id.efv_totalday);
		assertEquals("[请假天数, ]", visibleTexts(days));
		assertEquals(form.getString(R.string.input_apply_totalday),
				((EditText) days.findViewById(R.id.edit_field_value)).getHint().toString());
		EditText reason = (EditText) form.findViewById(R.id.et_workflow_reason);
		assertEquals(form.getString(R.string.input_apply_reason), reason.getHint().toString());
		ViewGroup times = (ViewGroup) ((ViewGroup) form.findViewById(R.id.ll_travel_layout)).getChildAt(0);
		pickDayAndTime(form, times, "开始时间", 14, 9);
		pickDayAndTime(form, times, "结束时间", 15, 18);
		days.setTextItemValue("2");
		reason.setText("家中有事");
		galleryPhoto(form, Color.rgb(40, 160, 70));
		send(form);
		String month = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date());
		approvalOf("按时请假", "请假时间：" + month + "14 09:00~" + month + "15 18:00", "请假天数：2");
	}

	@Test
	public void aLeaveWhoseTypeLeavesOutTheLeaveTypeDoesNotAskForIt() throws Exception {
		WorkflowTypeListActivityTest.createType("事假申请", 1, 0);
		CreateLeaveApplyActivity form = form("事假申请", CreateLeaveApplyActivity.class, R.id.main_layout);
		assertTrue(visibleTexts(form.getWindow().getDecorView()).contains("请假时间"));
		assertFalse(withText(form.getWindow().getDecorView(), "请假类型").isShown());
	}

	@Test
	public void aLeaveWhoseTypeMustHavePictureProofIsNotSentWithoutOne() throws Exception {
		WorkflowTypeListActivityTest.createType("病假申请", 1, R.id.stfv_force_submit_photo);
		CreateLeaveApplyActivity form = form("病假申请", CreateLeaveApplyActivity.class, R.id.main_layout);
		pickDays(form, R.id.ltv_leave_time, 10);
		((EditText) form.findViewById(R.id.et_workflow_reason)).setText("发烧");
		form.findViewById(R.id.view_title_right).performClick();
		assertEquals(form.getString(R.string.prove_not_allow_empty), toast());
		assertNull(nextStarted(form));
	}

	@Test
	public void aRegularWorkApplicationAsksForItsOwnRowsAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("转正申请", 13, R.id.stfv_date);
		CreateRegularWorkApplyActivity form = form("转正申请", CreateRegularWorkApplyActivity.class, R.id.custom_form_layout);
		assertEquals("[入职日期, , 试用期, , 转正日期, , 工作总结, , 执行人, ]",
				visibleTexts(form.findViewById(R.id.custom_form_layout)));
		pickDate(form, "入职日期", 2026, 5, 1);
		type(form, "试用期", "三个月");
		pickDate(form, "转正日期", 2026, 8, 1);
		type(form, "工作总结", "完成华东区销售目标");
		type(form, "执行人", "张伟");
		send(form);
		approvalOf("转正申请", "入职日期：2026-06-01", "试用期：三个月", "转正日期：2026-09-01", "工作总结：完成华东区销售目标",
				"执行人：张伟");
	}

	@Test
	public void aSealApplicationAsksForItsOwnRowsAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("用印申请", 11, R.id.stfv_userseal_type);
		CreateUseSealApplyActivity form = form("用印申请", CreateUseSealApplyActivity.class, R.id.custom_form_layout);
		assertEquals("[印章类型, , 用印份数, , 事由, , 执行时间, ]", visibleTexts(form.findViewById(R.id.custom_form_layout)));
		type(form, "印章类型", "合同章");
		type(form, "用印份数", "2");
		type(form, "事由", "签订供货合同");
		send(form);
		approvalOf("用印申请", "印章类型：合同章", "用印份数：2", "事由：签订供货合同");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRefusedSealOpensToBeChangedWithItsPicturesAndWhatIsKeptGoesAgainToItsApprover() throws Exception {
		WorkflowTypeListActivityTest.createType("用印申请", 11, R.id.stfv_file);
		CreateUseSealApplyActivity form = form("用印申请", CreateUseSealApplyActivity.class, R.id.custom_form_layout);
		type(form, "用印份数", "2");
		type(form, "事由", "签订供货合同");
		int contract = galleryPhoto(form, Color.rgb(200, 60, 40));
		int draft = galleryPhoto(form, Color.rgb(40, 90, 200));
		send(form);
		decide(tasks, home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的用印申请", "草稿不用盖",
				R.string.workflow_refuse);
		// 李娜's 修改: both pictures as sent, beside the add tile; the draft's removed in the viewer, then sent again
		WorkflowMainActivity home = home("lina@garsadex.example", "Lina@2024");
		CustomWorkflowApplyActivity edit = modify(home, "用印申请");
		awaitPicture(edit, contract);
		awaitPicture(edit, draft);
		ViewGroup pictures = pictures(edit.getWindow().getDecorView());
		assertEquals(3, pictures.getChildCount());
		pictures.getChildAt(1).performClick();
		Intent viewer = nextStarted(edit);
		ImageShowActivity shown = Robolectric.buildActivity(ImageShowActivity.class, viewer).setup().get();
		shown.findViewById(R.id.image_show_delete).performClick();
		shadowOf(edit).receiveResult(viewer, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
		assertFalse(shows(edit, draft));
		send(edit);
		mine(home, "用印申请：审批中");
		// 王建国: the contract's picture again, not the draft's
		NewWorkFlowApprovalActivity again = approvalOf("用印申请", "事由：签订供货合同");
		awaitPicture(again, contract);
		assertFalse(shows(again, draft));
	}

	@Test
	public void aLeaveOfficeApplicationAsksForItsOwnRowsAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("离职申请", 14, R.id.stfv_handover_person);
		CreateLeaveOfficeApplyActivity form = form("离职申请", CreateLeaveOfficeApplyActivity.class, R.id.custom_form_layout);
		assertEquals("[申请人, , 部门, , 离职日期, , 交接人, , 离职原因, , 备注, ]",
				visibleTexts(form.findViewById(R.id.custom_form_layout)));
		type(form, "申请人", "李娜");
		type(form, "部门", "销售部");
		pickDate(form, "离职日期", 2026, 11, 31);
		type(form, "交接人", "张伟");
		type(form, "离职原因", "回老家发展");
		type(form, "备注", "客户资料已整理");
		send(form);
		approvalOf("离职申请", "申请人：李娜", "部门：销售部", "离职日期：2026-12-31", "交接人：张伟", "离职原因：回老家发展",
				"备注：客户资料已整理");
	}

	@Test
	public void anOvertimeBySlotsAsksForItsHoursSlotsAndCompensationAndItsApproverReadsThem() throws Exception {
		WorkflowTypeListActivityTest.createType("时段加班", 4, R.id.stfv_overtime_pay);
		CreateNewOverTimeApplyActivity form = form("时段加班", CreateNewOverTimeApplyActivity.class, R.id.custom_form_layout);
		assertEquals("[加班时长, , 加班时间, , ~, , 补偿方式, , 事由, ]", visibleTexts(form.findViewById(R.id.custom_form_layout)));
		// sent untouched: the first row is asked for and nothing is sent
		form.findViewById(R.id.view_title_right).performClick();
		assertEquals("请输入加班时长", toast());
		assertNull(nextStarted(form));
		type(form, "加班时长", "3");
		ViewGroup slot = (ViewGroup) ((ViewGroup) withText(form.getWindow().getDecorView(), "加班时间").getParent()).getChildAt(1);
		pickDayAndTime(form, slot, "开始时间", 14, 18);
		pickDayAndTime(form, slot, "结束时间", 14, 21);
		tapRow(form, "补偿方式");
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items)).getChildAt(0).performClick();
		type(form, "事由", "版本上线");
		send(form);
		String day = new SimpleDateFormat("yyyy-MM-", Locale.getDefault()).format(new Date()) + "14 ";
		approvalOf("时段加班", "加班时长：3", "加班时间：" + day + "18:00~" + day + "21:00", "补偿方式：调休", "事由：版本上线");
	}
}
