package com.garsadex.pocket.moapush.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.garsadex.natgas.R;

import com.garsadex.pocket.appservice.ServiceAction;
import com.garsadex.pocket.appservice.ServiceDispatcher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.activity.SplashActivity;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.moapush.api.PushApi;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The push service started as ServiceDispatcher starts it binds through the push SDK stand-in and
 * registers the token with the server (PushApi); without a login nothing is started.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@After
	public void tearDown() {
		SyncManager.getInstance().stop();
	}

	/** logs in as the seeded admin through the login screen */
	private static void logIn() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText("admin@garsadex.example");
		((EditText) login.findViewById(R.id.login_password)).setText("Admin@123");
		login.findViewById(R.id.login_button).performClick();
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(login).getNextStartedActivity() == null) {
			if (System.currentTimeMillis() > end) {
				fail("login did not finish");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** the push parameters the server keeps for the logged-in user, as PushApi reads them */
	private static String serverParams() throws Exception {
		final String[] json = new String[1];
		PushApi.getPushParams(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				json[0] = result.isError ? null : String.valueOf(result.data);
			}
		});
		return json[0];
	}

	@Test
	public void startedPushRegistersItsTokenWithTheServer() throws Exception {
		ServiceDispatcher.start2(ServiceAction.LOCK_PUSH);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(LockPushManager.getInstance().isPushServiceRunning());

		logIn();
		assertFalse(serverParams().contains("register"));
		ServiceDispatcher.start2(ServiceAction.LOCK_PUSH);
		long end = System.currentTimeMillis() + 20000;
		while (!serverParams().contains("register")) {
			if (System.currentTimeMillis() > end) {
				fail("the push token did not reach the server");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(serverParams().contains("pushType"));
	}
}
