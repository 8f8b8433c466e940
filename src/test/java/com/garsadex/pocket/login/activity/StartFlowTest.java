/*
 * Drives the app's start through real activities against a StandInServer. SplashActivity chooses
 * LoginActivity or VerifyActivity, login fills the fields and waits for the next started intent,
 * and the tab activity shows its four fragments. Login state lives in ServerClock's saved ticket
 * and in MoaApplication's current user and company ids, which the tests check after login, verify,
 * logout, relogin and LoginFailHandler.handle. waitFor repeats a condition until it holds, so
 * asynchronous server replies are awaited.
 */
package com.garsadex.pocket.login.activity;

import static com.garsadex.pocket.JobTestSupport.awaitStartedByApp;
import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.message.MessageFragment;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.app.activity.AppListFragment;
import com.garsadex.pocket.main.activity.MainTabListener;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.activity.SettingFragment;
import com.garsadex.pocket.roster.activity.CoStructFragment;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * The start: splash, login against the stand-in server, saved-ticket verify, back to login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * With no saved ticket the splash starts LoginActivity and finishes itself; the login activity
	 * is built from that same intent.
	 */
	private static LoginActivity startLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = nextStarted(splash);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	/**
	 * Fills both fields and clicks the button; any server reply arrives later, so callers wait for
	 * its effect.
	 */
	private static void submit(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Logs in and returns the intent the login screen started. */
	private static Intent logIn(String account, String password) throws Exception {
		final LoginActivity login = startLogin();
		submit(login, account, password);
		final Intent[] started = new Intent[1];
		// The next screen is started only after the server replies, so nextStarted is polled until
		// it returns an intent.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted(login);
				return started[0] != null;
			}
		});
		return started[0];
	}

	@Test
	public void appStartsOnLoginScreen() {
		LoginActivity login = startLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_account).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_password).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_error).getVisibility());
	}

	@Test
	public void emptyAccountIsRefused() {
		LoginActivity login = startLogin();
		submit(login, "  ", "Admin@123");
		com.garsadex.pocket.JobTestSupport.idleMain();
		TextView error = (TextView) login.findViewById(R.id.login_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(login.getString(R.string.login_account_empty), error.getText().toString());
		assertTrue(login.findViewById(R.id.login_button).isEnabled());
		assertNull(nextStarted(login));
	}

	@Test
	public void logInReachesTheTabs() throws Exception {
		Intent main = logIn("admin@garsadex.example", "Admin@123");
		assertEquals(MoaFragmentTabActivity.class.getName(), main.getComponent().getClassName());
		// A successful login leaves a saved ticket together with user 10001 and company 1001.
		assertNotNull(ServerClock.getTicket());
		assertEquals(10001L, MoaApplication.getInstance().getCurrentUserId());
		assertEquals(1001L, MoaApplication.getInstance().getCompanyId());
	}

	@Test
	public void theFourTabsOpenAndSwitch() throws Exception {
		Intent main = logIn("admin@garsadex.example", "Admin@123");
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, main).setup().get();
		FragmentTabHost host = (FragmentTabHost) tabs.findViewById(android.R.id.tabhost);
		Class<?>[] expected = { MessageFragment.class, AppListFragment.class, CoStructFragment.class,
				SettingFragment.class };
		// The Tab enum order is taken as the tab index order and matched against the expected
		// fragment classes.
		MainTabListener.Tab[] names = MainTabListener.Tab.values();
		// Counting down from the last index makes each call switch to a different tab than the one
		// the previous iteration showed.
		for (int i = expected.length - 1; i >= 0; i--) {
			host.setCurrentTab(i);
			com.garsadex.pocket.JobTestSupport.idleMain();
			assertEquals(names[i].name(), host.getCurrentTabTag());
			Fragment shown = tabs.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag());
			assertEquals(expected[i], shown.getClass());
			assertNotNull(shown.getView());
		}
	}

	@Test
	public void wrongPasswordShowsTheServerError() throws Exception {
		final LoginActivity login = startLogin();
		submit(login, "admin@garsadex.example", "wrong");
		final TextView error = (TextView) login.findViewById(R.id.login_error);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		// The server's refusal appears as login_password_error, the button stays enabled, nothing
		// is started and no ticket is saved.
		assertEquals(login.getString(R.string.login_password_error), error.getText().toString());
		assertTrue(login.findViewById(R.id.login_button).isEnabled());
		assertNull(nextStarted(login));
		assertNull(ServerClock.getTicket());
	}

	@Test
	public void savedTicketGoesStraightToTheTabs() throws Exception {
		// Logs in as the second account, then disconnects, so the next splash finds a saved ticket
		// and has to verify it.
		logIn("lina@garsadex.example", "Lina@2024");
		ConnectManager.getInstance().disconnect();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent verify = nextStarted(splash);
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		final VerifyActivity activity = Robolectric.buildActivity(VerifyActivity.class, verify).setup().get();
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted(activity);
				return started[0] != null;
			}
		});
		assertEquals(MoaFragmentTabActivity.class.getName(), started[0].getComponent().getClassName());
		// The verified ticket restores the second account's user id, 10002.
		assertEquals(10002L, MoaApplication.getInstance().getCurrentUserId());
	}

	@Test
	public void invalidTicketGoesBackToLogin() throws Exception {
		// Saves a ticket the server rejects. Verification then starts LoginActivity from the
		// application, and the ticket and user id are cleared, the id to 0.
		ServerClock.saveLogin("not-a-ticket".getBytes("UTF-8"), 10001L, 1001L, null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent verify = nextStarted(splash);
		assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
		Robolectric.buildActivity(VerifyActivity.class, verify).setup();
		final MoaApplication app = MoaApplication.getInstance();
		Intent started = awaitStartedByApp();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
		assertEquals(0L, app.getCurrentUserId());
	}

	@Test
	public void logOutReturnsToLogin() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		final ResultCallback.CallbackResult<?>[] logout = new ResultCallback.CallbackResult<?>[1];
		LoginFailHandler handler = new LoginFailHandler();
		// The result is checked right after the call, so logout delivers it before returning.
		handler.logout(new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				logout[0] = result;
			}
		});
		assertNotNull(logout[0]);
		assertFalse(logout[0].isError);
		// With the ticket cleared by logout, relogin starts LoginActivity from the application.
		handler.relogin();
		Intent started = shadowOf(MoaApplication.getInstance()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
	}

	@Test
	public void reloginReverifiesTheSavedTicket() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		final MoaApplication app = MoaApplication.getInstance();
		LoginFailHandler handler = new LoginFailHandler();

		handler.relogin();
		// A valid ticket starts nothing when verified, so there is no event to wait for; 3000 ms
		// of idling in 50 ms steps gives the reply time to arrive.
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			com.garsadex.pocket.JobTestSupport.idleMain();
			Thread.sleep(50);
		}
		assertNotNull(ServerClock.getTicket());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Swapping in a rejected ticket makes the same relogin end at LoginActivity with the
		// ticket cleared.
		ServerClock.saveLogin("not-a-ticket".getBytes("UTF-8"), 10001L, 1001L, null);
		handler.relogin();
		Intent started = awaitStartedByApp();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
	}

	@Test
	public void failedVerifyKeepsTheTicketUnlessTheServerRejectsIt() throws Exception {
		byte[] ticket = "t".getBytes("UTF-8");
		ServerClock.saveLogin(ticket, 10001L, 1001L, null);
		LoginFailHandler handler = new LoginFailHandler();

		// A network-exception result returns false and leaves the ticket saved.
		ResultCallback.CallbackResult<Object> offline = CallbackUtils.netExceptionResult();
		assertFalse(handler.handle(true, offline));
		assertNotNull(ServerClock.getTicket());

		ResultCallback.CallbackResult<Object> rejected = new ResultCallback.CallbackResult<Object>();
		rejected.isError = true;
		rejected.errorCode = ErrorCodes.TICKET_INVALID;
		// A TICKET_INVALID error returns true and clears the ticket, but starts no activity.
		assertTrue(handler.handle(false, rejected));
		assertNull(ServerClock.getTicket());
		assertNull(shadowOf(MoaApplication.getInstance()).getNextStartedActivity());
	}
}
