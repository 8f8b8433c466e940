package com.garsadex.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.activity.SplashActivity;
import com.garsadex.pocket.login.handler.LoginFailHandler;
import com.garsadex.pocket.login.protocol.LoginProtobufNetTest;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.roster.activity.StructureService;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.store.service.StoreServiceTest;
import com.google.gson.JsonArray;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.Handler;
import server.MoaServer;
import server.ServerError;
import server.Session;
import server.StoreHandlers;

/**
 * What the job tests share: waiting on the main looper, and logging in from the start as a user does.
 */
public final class JobTestSupport {

	private JobTestSupport() {
	}

	/** Gives each holder the right of this type over the members, saved as the signed-in admin saves the permission records. */
	public static void grant(LegWorkPermission.PermissionType type, Long[] members, long... holders) throws Exception {
		java.util.List<LegWorkPermission> list = new java.util.ArrayList<LegWorkPermission>();
		for (long holder : holders) {
			LegWorkPermission p = new LegWorkPermission();
			p.contactId = holder;
			p.memberIds = Arrays.asList(members);
			list.add(p);
		}
		Wait saved = new Wait();
		LegWorkRequests.savePermissions(list, ContactOperationOptions.TYPE_ADD, type, saved);
		assertFalse(saved.get().isError);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idleMain();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	/**
	 * Runs the main looper's due tasks one at a time, as idle() does, until none is due, its clock has moved 10 s or 5 s
	 * have gone: a scroll that posts its next frame from each frame (each frame moving the clock to it) cannot hold the test.
	 */
	public static void idleMain() {
		org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 5000, late = android.os.SystemClock.uptimeMillis() + 10000;
		while (!main.isIdle() && System.currentTimeMillis() < end && android.os.SystemClock.uptimeMillis() < late) {
			main.runOneTask();
		}
	}

	/** As the looper's idleFor: its clock moved on to each task due within that many milliseconds and idleMain run there, for 5 s at most. */
	public static void idleMainFor(long millis) {
		org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
		long until = android.os.SystemClock.uptimeMillis() + millis, end = System.currentTimeMillis() + 5000, next;
		while ((next = main.getNextScheduledTaskTime().toMillis()) != 0 && next <= until && System.currentTimeMillis() < end) {
			android.os.SystemClock.setCurrentTimeMillis(next);
			idleMain();
		}
		android.os.SystemClock.setCurrentTimeMillis(until);
		idleMain();
	}

	/** On a permission records screen holding that many rows, takes the first one off the list. */
	public static void deleteFirstPermissionRecord(Activity records, final int count) throws Exception {
		final android.view.ViewGroup rows = (android.view.ViewGroup) records.findViewById(R.id.linear_privilege_contacts);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == count;
			}
		});
		rows.getChildAt(0).findViewById(R.id.img_privilege_delete).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == count - 1;
			}
		});
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Splash, then the login screen with the account and password; returns the intent the login screen started. Whoever
	 * was logged in on this phone has logged out first (no ticket, no card, no connection of his); screens his session
	 * started and nobody opened are not the next login's.
	 */
	public static Intent logIn(String account, String password) throws Exception {
		new LoginFailHandler().clearLoginState();
		ConnectManager.getInstance().disconnect();
		while (shadowOf(MoaApplication.getInstance()).getNextStartedActivity() != null) {
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash)).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		// the last session's late ticket check, finding none, opens the login page as a logout does: not this login's screen
		Intent started = awaitStarted(login);
		while (LoginActivity.class.getName().equals(started.getComponent().getClassName())) {
			started = awaitStarted(login);
		}
		return started;
	}

	/** Logs in from the start and opens the tab screen, waiting for the roster sync to give the app the user's card. */
	public static MoaFragmentTabActivity openTabs(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn(account, password))
				.setup().get();
		awaitOwnCard();
		return tabs;
	}

	/** Logs in from the start, opens the main tabs and the address book, which syncs the company and the user's own card. */
	public static void openAddressBook(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn(account, password))
				.setup().get();
		((FragmentTabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		awaitOwnCard();
	}

	/** Logs in from the start and opens the tab screen, syncing the contacts as the address book tab does. */
	public static MoaFragmentTabActivity openTabsWithContacts(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn(account, password))
				.setup().get();
		new Thread() {
			public void run() {
				StructureService.syncStructure();
			}
		}.start();
		awaitOwnCard();
		return tabs;
	}

	/** Logs in through the login screen and opens the tab screen, which syncs the roster and the company's settings. */
	public static MoaFragmentTabActivity openTabsWithDomainSetting(String account, String password) throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class, logIn(account, password))
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null
						&& SessionState.getInstance().domainSetting != null;
			}
		});
		return tabs;
	}

	private static void awaitOwnCard() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
	}

	/** Logs in over the protocol alone, with no screens; fails if the server refuses. */
	public static void logInOverNet(String account, String password) throws Exception {
		ResultCallback.CallbackResult<?> r = LoginProtobufNetTest.login(account, password);
		assertFalse(r.toString(), r.isError);
	}

	/** Waits for the result a worker thread delivers. */
	public static class Wait implements ResultCallback {
		private final CountDownLatch done = new CountDownLatch(1);
		public CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
			done.countDown();
		}

		public CallbackResult<?> get() throws InterruptedException {
			assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
			return result;
		}
	}

	/** Keeps the last result a call delivered on the calling thread. */
	public static class Capture implements ResultCallback {
		public CallbackResult<?> result;

		@Override
		public <T> void onResult(CallbackResult<T> r) {
			result = r;
		}

		/** The data of a call that succeeded. */
		public Object data() {
			assertNotNull(result);
			assertFalse("error " + result.errorCode, result.isError);
			return result.data;
		}
	}

	/** Builds the screen that {@code from} started last, checking that it is {@code cls}. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent next = nextStarted(from);
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/** Lets the screen's loads answer; a crash in a callback fails the test here. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			idleMain();
			Thread.sleep(50);
		}
	}

	/** Waits until the screen starts another one; returns the intent it started. */
	public static Intent awaitStarted(final Activity from) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted(from);
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Waits until the app itself starts a screen, as a log-out does; returns the intent it started. */
	public static Intent awaitStartedByApp() throws Exception {
		final MoaApplication app = MoaApplication.getInstance();
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Orders the items through the app's store service, as the order screen sends them; the test's own call pays. */
	public static void buyInStore(MoaServer server, JsonArray items) throws Exception {
		final String[] trade = new String[1];
		StoreService.createOrder(items, "CNY", null, new StoreCallback<String>() {
			public void onSuccess(String data) {
				trade[0] = data;
			}

			public void onError(int errorCode, String message) {
				trade[0] = "";
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return trade[0] != null;
			}
		});
		assertTrue(StoreHandlers.of(server).markPaid(trade[0]));
	}

	/** Orders num of one product (as the order screen sends it) through buyInStore; the test's own call pays. */
	public static void buyInStore(MoaServer server, String productId, int num) throws Exception {
		buyInStore(server, StoreServiceTest.item(productId, num));
	}

	/** Waits until the screen finishes. */
	public static void awaitFinished(final Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	/** The colour at the centre of the view, drawn as it is laid out. */
	public static int centreColour(android.view.View view) {
		android.graphics.Bitmap shown = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(shown));
		return shown.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Whether a drawn colour is the expected one, red, green and blue together within 30. */
	public static boolean near(int c, int colour) {
		return Math.abs(android.graphics.Color.red(c) - android.graphics.Color.red(colour))
				+ Math.abs(android.graphics.Color.green(c) - android.graphics.Color.green(colour))
				+ Math.abs(android.graphics.Color.blue(c) - android.graphics.Color.blue(colour)) < 30;
	}

	/** The texts of the TextViews shown (each and its parents visible) in a view laid out on a 720 x 1280 screen, in order. */
	public static String visibleTexts(android.view.View view) {
		view.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 720, 1280);
		java.util.List<String> out = new java.util.ArrayList<String>();
		texts(view, out);
		return out.toString();
	}

	private static void texts(android.view.View v, java.util.List<String> out) {
		if (v.getVisibility() != android.view.View.VISIBLE) {
			return;
		}
		if (v instanceof android.widget.TextView) {
			out.add(((android.widget.TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				texts(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** A finger's tap at the centre of the view, its screen laid out on 720 x 1280: the view under the finger takes it. */
	public static void tapOn(android.view.View view) {
		tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** A finger's tap at (dx, dy) within the view, as tapOn. */
	public static void tapAt(android.view.View view, float dx, float dy) {
		visibleTexts(view.getRootView());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + dx, y = at[1] + dy;
		long t = android.os.SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		idleMain();
	}

	/** The stand-in refuses the action with a server error until its kept handler, returned, is registered again. */
	public static Handler refuse(MoaServer server, int action) {
		Handler kept = server.handler(action);
		server.register(action, true, new Handler() {
			public byte[] handle(Session s, byte[] body) throws Exception {
				throw new ServerError(com.garsadex.pocket.common.error.ErrorCodes.SERVER_ERROR);
			}
		});
		return kept;
	}
}
