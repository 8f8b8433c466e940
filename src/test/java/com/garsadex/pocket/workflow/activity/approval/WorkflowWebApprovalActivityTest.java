package com.garsadex.pocket.workflow.activity.approval;

import static com.garsadex.pocket.JobTestSupport.open;
import static com.garsadex.pocket.JobTestSupport.openTabs;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * The H5 approval page: a task of the web platform opens in it; the page (comflow/approve.html)
 * reads the process through the client and sends the approver's opinion through it.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkflowWebApprovalActivityTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/** What the page does with location.href = 'moa://' + encodeURIComponent(JSON.stringify(call)). */
	private static void pageCalls(WebView page, JsonObject call) throws Exception {
		// URLEncoder writes a space as "+", but encodeURIComponent writes "%20", so the replace
		// makes the URL match what the page itself would produce.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"moa://" + URLEncoder.encode(call.toString(), "UTF-8").replace("+", "%20"));
	}

	private static void awaitLoaded(final WebView page, final String prefix) throws Exception {
		// Passes waitFor a check that the last URL loaded into the page starts with the given
		// prefix.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).getLastLoadedUrl().startsWith(prefix);
			}
		});
	}

	@Test
	public void taskOfTheWebPlatformIsReadAndAgreedInTheH5Page() throws Exception {
		openTabs("lina@garsadex.example", "Lina@2024");
		JsonObject values = new JsonObject();
		values.addProperty("1", "身份证更名");
		values.addProperty("2", "李娜娜");
		// The applicant starts process definition 13 with form values keyed by field id; the
		// response's data holds the process and task instance ids used below.
		JsonObject started = call(new HttpAsyncThread.Builder().setUrl(WorkflowUrls.getStartProcessUrl())
				.addParam("processDefineId", "13").setBody(values.toString())
				.setMethod(HttpAsyncThread.RequestMethod.JSON)).getAsJsonObject("data");

		// Logging in again switches the session to the approver, whose tab activity then launches
		// the approval screen.
		MoaFragmentTabActivity tabs = openTabs("admin@garsadex.example", "Admin@123");
		WorkflowEntity task = new WorkflowEntity();
		task.taskType = TaskType.todo;
		task.taskOrigin = "garsadex";
		task.processInstanceId = started.get("processInstID").getAsString();
		task.taskInstanceId = started.get("taskInstID").getAsString();
		IntentLauncher.WorkflowNavigator.openWorkflowApproval(tabs, task, "");
		WorkflowWebApprovalActivity host = open(tabs, WorkflowWebApprovalActivity.class);
		WebView page = (WebView) host.findViewById(R.id.wv_workflow_approval);
		String address = shadowOf(page).getLastLoadedUrl();
		assertTrue(address, address.startsWith("file:///android_asset/comflow/approve.html?t="));
		// The "&" on both sides makes the check match a whole parameter, not an id that is only a
		// prefix of a longer one.
		assertTrue(address.contains("&processId=" + task.processInstanceId + "&"));
		// Opening the asset throws if comflow/approve.html is missing from the assets, so this
		// fails the test in that case.
		host.getAssets().open("comflow/approve.html").close();

		// the page reads the process through the client
		JsonObject read = new JsonObject();
		read.addProperty("action", "httpProxy");
		read.addProperty("appCallBack", "onApplyMsg");
		JsonObject request = new JsonObject();
		request.addProperty("url", "https://" + JsonArrayHelper.getHost() + "/WorkFlowPlatform/"
				+ address.replace("file:///android_asset/comflow/approve.html?", "srv.action?") + "&method=getApplyMsg");
		read.add("data", request);
		pageCalls(page, read);
		// The client delivers the proxied response by loading javascript:onApplyMsg(...), the
		// callback named in appCallBack.
		awaitLoaded(page, "javascript:onApplyMsg(");
		String answer = shadowOf(page).getLastLoadedUrl();
		assertTrue(answer, answer.contains("新姓名") && answer.contains("李娜娜") && answer.contains("currentProcessing"));

		// the approver agrees in the page: the opinion is sent, the page loads again
		JsonObject agree = new JsonObject();
		agree.addProperty("action", "appmask");
		// Unlike the read call, this call's data is a JSON string rather than a nested object; tid
		// names the task being decided.
		agree.addProperty("data", "{\"tid\":\"" + task.taskInstanceId + "\",\"opinion\":\"pass\",\"reason\":\"同意\",\"cid\":\"pre\"}");
		pageCalls(page, agree);
		// A reload of the original address is the page's sign that the opinion was accepted.
		awaitLoaded(page, address);
		JsonObject detail = call(new HttpAsyncThread.Builder().setUrl(WorkflowUrls.getBaseUrl())
				.addParam("method", "getApplyMsg").addParam("processId", task.processInstanceId)
				.setMethod(HttpAsyncThread.RequestMethod.GET)).getAsJsonObject("data");
		// The detail is read straight from the server, so the expected state of 1 does not depend
		// on what the page shows.
		assertEquals(1, detail.get("state").getAsInt());
	}
}
