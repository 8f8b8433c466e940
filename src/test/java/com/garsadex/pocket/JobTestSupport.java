package com.garsadex.pocket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.activity.SplashActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * What the job tests share: waiting on the main looper, and logging in from the start as a user does.
 */
public final class JobTestSupport {

	private JobTestSupport() {
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Splash, then the login screen with the account and password; returns the intent the login screen started. */
	public static Intent logIn(String account, String password) throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash)).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = nextStarted(login);
				return started[0] != null;
			}
		});
		return started[0];
	}
}
