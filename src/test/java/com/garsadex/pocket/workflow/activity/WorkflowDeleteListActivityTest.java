package com.garsadex.pocket.workflow.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.expenses.activity.ExpenseDeleteListActivity;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.mine.activity.RestoreWorkflowActivity;
import com.garsadex.pocket.mine.activity.RetrieveDataActivity;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.workflow.activity.approval.NewWorkFlowApprovalActivity;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.http.WorkflowRequestManager;
import com.garsadex.pocket.StandInServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Deleted workflows from the retrieve-data menu: the list of deleted applications, and restoring
 * one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowDeleteListActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static void logIn(String account, String password) throws Exception {
		JobTestSupport.logIn(account, password);
	}

	/** Sends one request as the workflow screens do and returns the answer. */
	public static JsonObject call(HttpAsyncThread.Builder builder) throws Exception {
		final String[] result = new String[1];
		builder.setCallback(new HttpAsyncThread.Callback() {
			public void onStart() {
			}

			public void onResult(String r) {
				result[0] = r == null ? "" : r;
			}
		}).execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		});
		return new JsonParser().parse(result[0]).getAsJsonObject();
	}

	/** Starts an application and deletes it again, as the apply and approval screens do. */
	private static void startAndDelete(String reason) throws Exception {
		startAndDelete("13", reason);
	}

	private static void startAndDelete(String defineId, String reason) throws Exception {
		final JsonObject[] started = new JsonObject[1];
		JsonObject url = new JsonObject();
		url.addProperty("processDefineId", defineId);
		JsonObject body = new JsonObject();
		body.addProperty("reason", reason);
		final String[] answer = new String[1];
		WorkflowRequestManager.getInstance().startProcessJson(url, body, new HttpAsyncThread.Callback() {
			public void onStart() {
			}

			public void onResult(String r) {
				answer[0] = r;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer[0] != null;
			}
		});
		started[0] = new JsonParser().parse(answer[0]).getAsJsonObject().getAsJsonObject("data");
		String pid = started[0].get("processInstID").getAsString();
		JsonObject deleted = call(new HttpAsyncThread.Builder()
				.setUrl(WorkflowUrls.getBaseUrl() + "&method=deleteProcessInstanceById&processId=" + pid));
		assertEquals(Boolean.TRUE, deleted.get("success").getAsBoolean());
	}

	@Test
	public void deletedApplicationsAreListedOpenedAndRestored() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		startAndDelete("第一份");
		startAndDelete("第二份");

		RetrieveDataActivity menu = Robolectric.buildActivity(RetrieveDataActivity.class).setup().get();
		menu.findViewById(R.id.workflow_deleted).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		ActivityController<WorkflowDeleteListActivity> controller = Robolectric
				.buildActivity(WorkflowDeleteListActivity.class, open).setup();
		final WorkflowDeleteListActivity list = controller.get();
		final ListView rows = (ListView) ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount()
						- rows.getFooterViewsCount() == 2;
			}
		});

		// the newest first; "check detail" opens it read-only from the deleted list
		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		clickMenuItem(0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NewWorkFlowApprovalActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(true, detail.getBooleanExtra("extra_from_delete_list", false));

		rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
		clickMenuItem(1);
		Intent restore = shadowOf(list).getNextStartedActivity();
		assertEquals(RestoreWorkflowActivity.class.getName(), restore.getComponent().getClassName());
		final RestoreWorkflowActivity restoring = Robolectric.buildActivity(RestoreWorkflowActivity.class, restore)
				.setup().get();
		restoring.findViewById(R.id.public_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return restoring.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(restoring).getResultCode());
		shadowOf(list).receiveResult(restore, Activity.RESULT_OK, shadowOf(restoring).getResultIntent());
		assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

		// the server lists only the one still deleted
		JsonObject left = call(new HttpAsyncThread.Builder().setUrl(
				WorkflowUrls.appendSessionParams("srv.action?method=getDelProcessList&v=20"))
				.setMethod(HttpAsyncThread.RequestMethod.JSON).setBody("{}"));
		assertEquals(1, left.getAsJsonObject("data").get("total").getAsInt());
	}

	@Test
	public void deletedReimbursementsHaveTheirOwnList() throws Exception {
		logIn("lina@garsadex.example", "Lina@2024");
		startAndDelete("请假");
		startAndDelete("20", "差旅报销");

		RetrieveDataActivity menu = Robolectric.buildActivity(RetrieveDataActivity.class).setup().get();
		menu.findViewById(R.id.expenses_deleted).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(ExpenseDeleteListActivity.class.getName(), open.getComponent().getClassName());
		final ListView expenses = rowsOf(Robolectric.buildActivity(ExpenseDeleteListActivity.class, open).setup().get());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expenses.getAdapter() != null && count(expenses) == 1;
			}
		});
		JsonObject others = call(new HttpAsyncThread.Builder().setUrl(
				WorkflowUrls.appendSessionParams("srv.action?method=getDelProcessList&v=20"))
				.setMethod(HttpAsyncThread.RequestMethod.JSON).setBody("{\"processTypeId\":21}"));
		assertEquals(1, others.getAsJsonObject("data").get("total").getAsInt());
	}

	private static ListView rowsOf(Activity list) {
		return (ListView) ((PullListView) list.findViewById(R.id.list)).getRefreshableView();
	}

	private static int count(ListView rows) {
		return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
	}

	private static void clickMenuItem(int index) {
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items);
		assertNotNull(items);
		items.getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
