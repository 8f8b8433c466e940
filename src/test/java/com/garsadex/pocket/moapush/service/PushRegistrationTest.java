/*
 * Checks that the push service, started through ServiceDispatcher, the main screen or the core
 * service's wake alarm, registers with the server, and that pushed messages become a notification
 * or a workflow task. Registration is observed through PushApi.getPushParams, polled with waitFor
 * until the server's parameters contain register. Pushes are sent as the broadcasts the push
 * channel delivers to the app's package. SyncManager is stopped after each test because it is a
 * process-wide singleton.
 */
package com.garsadex.pocket.moapush.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.appservice.CoreReceivers;
import com.garsadex.pocket.appservice.CoreService;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;

import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The push service started as ServiceDispatcher starts it binds through the push SDK stand-in and
 * registers the token with the server (PushApi); without a login nothing is started. The main screen
 * starts it after login, with the core service, whose wake alarm resumes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	/**
	 * A new server per test, since JUnit builds a new test-class instance each time.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	@After
	public void tearDown() {
		// Stops the SyncManager singleton so work started by one test does not run on into the
		// next.
		SyncManager.getInstance().stop();
	}

	private static Intent logIn() throws Exception {
		return JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
	}

	/** waits until the server keeps a push registration for the logged-in user */
	private static void waitForRegistration() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return serverParams().contains("register");
			}
		});
	}

	/** the push parameters the server keeps for the logged-in user, as PushApi reads them */
	private static String serverParams() throws Exception {
		// The one-element array lets the anonymous callback hand back its result; an error result
		// leaves null.
		final String[] json = new String[1];
		PushApi.getPushParams(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				json[0] = result.isError ? null : String.valueOf(result.data);
			}
		});
		// Read right after getPushParams returns, so the callback must already have run by then.
		return json[0];
	}

	@Test
	public void startedPushRegistersItsTokenWithTheServer() throws Exception {
		ServiceDispatcher.start(ServiceAction.LOCK_PUSH);
		// Started before any login: after a pause and a main-thread idle the push service must not
		// be running.
		Thread.sleep(500);
		JobTestSupport.idleMain();
		assertFalse(LockPushManager.getInstance().isPushServiceRunning());

		logIn();
		// Logged in but not yet started, the server holds no registration.
		assertFalse(serverParams().contains("register"));
		ServiceDispatcher.start(ServiceAction.LOCK_PUSH);
		waitForRegistration();
		assertTrue(serverParams().contains("pushType"));
	}

	@Test
	public void theMainScreenStartsThePushAndTheCoreService() throws Exception {
		// Setting up the main screen starts the push service, which registers, and the core
		// service.
		Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn()).setup();
		waitForRegistration();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedService removes each intent it returns, so the poll passes over
				// other started services until the CoreService intent appears.
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				return started != null && CoreService.class.getName().equals(started.getComponent().getClassName());
			}
		});
	}

	@Test
	public void theCoreServiceWakeAlarmResumesThePush() throws Exception {
		logIn();
		Application app = RuntimeEnvironment.getApplication();
		// An explicit broadcast to ServiceWakeReceiver with the push-wake action, as the core
		// service's alarm sends it.
		app.sendBroadcast(new Intent(app, CoreReceivers.ServiceWakeReceiver.class)
				.setAction(BroadcastActions.ACTION_CORE_CONNECT_LOCK_PUSH));
		JobTestSupport.idleMain();
		Intent wake = shadowOf(app).getNextStartedService();
		assertEquals(BroadcastActions.ACTION_CORE_CONNECT_LOCK_PUSH, wake.getAction());
		// The receiver only records the start, so the service is built with that intent;
		// startCommand with flags 0 and start id 1 runs its handling, which resumes the push.
		Robolectric.buildService(CoreService.class, wake).create().startCommand(0, 1);
		waitForRegistration();
	}

	@Test
	public void aPushedMessageIsNotifiedAndItsClickOpensTheApp() throws Exception {
		logIn();
		Application app = RuntimeEnvironment.getApplication();
		// the push channel hands over a pass-through message as the SDK broadcasts it; the click opens the main screen
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app.getPackageName())
				.putExtra("method", "method_message")
				.putExtra("message", "{\"title\":\"李娜\",\"description\":\"明天开会\"}"));
		JobTestSupport.idleMain();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("明天开会", shadowOf(shown).getContentText().toString());

		// the tap: the system delivers the notification's broadcast
		Intent click = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(PushNotificationOnClickReceiver.class.getName(), click.getComponent().getClassName());
		app.sendBroadcast(click);
		JobTestSupport.idleMain();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MoaFragmentTabActivity.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void aPushedWorkflowTaskShowsInTheApprovalsToDo() throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn()).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// A WORKFLOW push whose numeric process and task ids reach the task entity as strings.
		String push = "{\"title\":\"审批\",\"description\":\"李娜的请假申请\",\"custom_content\":{\"type\":\"WORKFLOW\","
				+ "\"workflow\":{\"proccessId\":7001,\"taskId\":9001,\"taskOrigin\":\"oa\"}}}";
		// pushed twice (two channels): one task
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app.getPackageName())
					.putExtra("method", "method_message").putExtra("message", push));
			JobTestSupport.idleMain();
		}
		// Starts the workflow screen from the tabs; the started intent is then taken and built.
		IntentLauncher.WorkflowNavigator.openWorkflowMain(tabs, false);
		WorkflowMainActivity main = Robolectric.buildActivity(WorkflowMainActivity.class, shadowOf(tabs).getNextStartedActivity())
				.setup().get();
		ListView tasks = (ListView) main.findViewById(R.id.lv_workflow_task);
		// Header and footer views are subtracted so only task rows are counted; the two identical
		// pushes must give exactly one.
		assertEquals(1, tasks.getAdapter().getCount() - tasks.getHeaderViewsCount() - tasks.getFooterViewsCount());
		// The first task sits right after the header views in the adapter.
		WorkflowEntity task = (WorkflowEntity) tasks.getAdapter().getItem(tasks.getHeaderViewsCount());
		assertEquals("7001", task.processInstanceId);
		assertEquals("9001", task.taskInstanceId);
		assertEquals("oa", task.taskOrigin);
		assertTrue(JobTestSupport.visibleTexts(main.getWindow().getDecorView()).contains("李娜的请假申请"));
	}
}
