package com.garsadex.pocket.workflow.activity.apply.builtin;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.JobTestSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.workflow.activity.apply.WorkflowApplyFinishActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	private static Activity logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup().get();
	}

	private static String latestToast() {
		View custom = ShadowToast.getLatestToast().getView();
		return custom == null ? ShadowToast.getTextOfLatestToast() : ((TextView) custom).getText().toString();
	}

	@Test
	public void changeOfNameIsCheckedAndStarted() throws Exception {
		Activity main = logIn("lina@garsadex.example", "Lina@2024");
		IntentLauncher.WorkflowNavigator.openChangeName(main, "13", "enter_from_modify_depart_and_pos");
		Intent open = shadowOf(main).getNextStartedActivity();
		final ApplyChangeNameActivity apply = Robolectric.buildActivity(ApplyChangeNameActivity.class, open)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return apply.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE;
			}
		});

		TextEditableForm name = (TextEditableForm) apply.findViewById(R.id.efv_change_name);
		name.getEditText().setText("李");
		apply.findViewById(R.id.view_title_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(apply.getString(R.string.input_change_name2), latestToast());
		assertNull(shadowOf(apply).getNextStartedActivity());

		name.getEditText().setText("李娜娜");
		((EditText) apply.findViewById(R.id.et_workflow_reason)).setText("身份证更名");
		apply.findViewById(R.id.view_title_right).performClick();
		Intent started = awaitStarted(apply);
		assertEquals(WorkflowApplyFinishActivity.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(WorkflowApplyFinishActivity.class, started).setup();
	}
}
