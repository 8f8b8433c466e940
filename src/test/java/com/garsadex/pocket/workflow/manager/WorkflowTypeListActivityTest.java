package com.garsadex.pocket.workflow.manager;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.entity.request.ProcessRequestBuilder;
import com.garsadex.pocket.workflow.entity.response.BaseWorkflowResp;
import com.garsadex.pocket.workflow.http.ProcessStartTask;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Workflow type admin from the workflow home: the company's types synced into the list, and the
 * entry to a new type.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTypeListActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@Before
	public void setUp() throws Exception {
		ServerClock.clearLogin();
		DaoProvider.getDao(WorkflowTypeEntity.class).deleteBuilder().delete();
	}

	private static Activity logIn(String account, String password) throws Exception {
		Intent started = JobTestSupport.logIn(account, password);
		return Robolectric.buildActivity(MoaFragmentTabActivity.class, started).setup().get();
	}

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

		IntentLauncher.WorkflowNavigator.openWorkflowMain(main, false);
		Activity home = Robolectric.buildActivity(WorkflowMainActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		home.findViewById(R.id.view_title_right).performClick();
		Intent types = shadowOf(home).getNextStartedActivity();
		assertEquals(WorkflowTypeListActivity.class.getName(), types.getComponent().getClassName());
		final WorkflowTypeListActivity list = Robolectric.buildActivity(WorkflowTypeListActivity.class, types).setup()
				.get();
		final ListView rows = (ListView) ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null
						&& rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2;
			}
		});

		list.findViewById(R.id.new_workflow).performClick();
		assertEquals(CreateWorkflowTypeActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
