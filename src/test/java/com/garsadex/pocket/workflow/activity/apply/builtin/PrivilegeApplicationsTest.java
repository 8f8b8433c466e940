package com.garsadex.pocket.workflow.activity.apply.builtin;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.UnWorkattendanceModifyHintActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceActivity;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceSettingActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The built-in privilege applications a member sends to the admin: bulk SMS (permType -28) and a
 * module's privilege (permType 2) from the "not allowed" hints, and the store (permType -29, from a
 * store item): the form from the server,
 * the reason they require, and the started process on the finish screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivilegeApplicationsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** Waits for the form, sends it without a reason, then with one; returns the finish screen's intent. */
	private static Intent apply(final Activity apply) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apply.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE;
			}
		});
		apply.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(apply.getString(R.string.please_input_apply_reason), ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(apply));

		((EditText) apply.findViewById(R.id.et_workflow_reason)).setText("给客户发节日问候");
		apply.findViewById(R.id.view_title_right).performClick();
		Intent started = awaitStarted(apply);
		assertEquals(WorkflowApplyFinishActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void bulkSmsStoreAndModulePrivilegesAreAppliedFor() throws Exception {
		Activity main = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("lina@garsadex.example", "Lina@2024")).setup().get();
		IntentLauncher.WorkflowNavigator.openBulkSms(main, "-28", "");
		Intent sms = apply(Robolectric.buildActivity(ApplyBulkSmsActivity.class, nextStarted(main)).setup().get());

		IntentLauncher.WorkflowNavigator.openStorePrivilege(main, "-13", "");
		Intent store = apply(Robolectric.buildActivity(ApplyStorePrivilegeActivity.class, nextStarted(main)).setup()
				.get());
		IntentLauncher.WorkflowNavigator.openNewNotifyPrivilege(main, "22", LegWorkPermission.PermissionType.PERMISSION_CUSTOMER);
		Intent notify = apply(Robolectric.buildActivity(NewNotifyPrivilegeActivity.class, nextStarted(main)).setup()
				.get());
		// three processes, each with the admin
		assertEquals(Long.parseLong(sms.getStringExtra("EXTRA_PROCESSINSTID")) + 2,
				Long.parseLong(store.getStringExtra("EXTRA_PROCESSINSTID")));
		assertEquals(Long.parseLong(store.getStringExtra("EXTRA_PROCESSINSTID")) + 2,
				Long.parseLong(notify.getStringExtra("EXTRA_PROCESSINSTID")));
	}

	@Test
	public void attendanceResultsAreAppliedForFromTheAttendanceSettings() throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.startApp(tabs, "考勤");
		WorkAttendanceActivity attendance = JobTestSupport.open(tabs, WorkAttendanceActivity.class);
		attendance.findViewById(R.id.wa_setting_btn).performClick();
		WorkAttendanceSettingActivity settings = JobTestSupport.open(attendance, WorkAttendanceSettingActivity.class);
		settings.findViewById(R.id.view_title_right).performClick();
		UnWorkattendanceModifyHintActivity hint = JobTestSupport.open(settings, UnWorkattendanceModifyHintActivity.class);
		WorkflowHomeTest.awaitApplyType("7");
		hint.findViewById(R.id.take_msg).performClick();
		apply(JobTestSupport.open(hint, CreateWorkattendResultApplyActivity.class));
	}
}
