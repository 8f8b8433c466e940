package com.garsadex.pocket.workflow.activity.apply.builtin;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.mine.activity.LoginSelfSettingActivity;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * A built-in application (change of name, type 13): its form from the server, the name it
 * checks, and the start of the process that leads to the finish screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyChangeNameActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static String latestToast() {
		View custom = ShadowToast.getLatestToast().getView();
		return custom == null ? ShadowToast.getTextOfLatestToast() : ((TextView) custom).getText().toString();
	}

	@Test
	public void changeOfNameIsCheckedAndStarted() throws Exception {
		// from the start: my card's name, which a member may not change himself, asks the admin
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		JobTestSupport.settle();
		tabs.findViewById(R.id.person_item).performClick();
		LoginSelfSettingActivity card = JobTestSupport.open(tabs, LoginSelfSettingActivity.class);
		card.findViewById(R.id.linear_name).performClick();
		UnModifyHintActivity hint = JobTestSupport.open(card, UnModifyHintActivity.class);
		// the built-in application is among the types the member may start, once synced
		WorkflowHomeTest.awaitApplyType("13");
		((PublicUnModifyPermissionView) hint.findViewById(R.id.public_ll)).getBtn().performClick();
		final ApplyChangeNameActivity apply = JobTestSupport.open(hint, ApplyChangeNameActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apply.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE;
			}
		});

		// the rows are named: the approver, the new name, and a hint in the reason
		assertEquals("[审批人, 负责人审批, 新姓名, , ]", JobTestSupport.visibleTexts(apply.findViewById(R.id.main_layout)));
		assertEquals("请输入申请事由", ((EditText) apply.findViewById(R.id.et_workflow_reason)).getHint().toString());
		TextEditableForm name = (TextEditableForm) apply.findViewById(R.id.efv_change_name);
		name.getEditText().setText("李");
		((EditText) apply.findViewById(R.id.et_workflow_reason)).setText("身份证更名");
		apply.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals("新姓名至少两个字", latestToast());
		assertNull(shadowOf(apply).getNextStartedActivity());

		name.getEditText().setText("李娜娜");
		apply.findViewById(R.id.view_title_right).performClick();
		assertEquals(WorkflowApplyFinishActivity.class.getName(), awaitStarted(apply).getComponent().getClassName());
	}
}
