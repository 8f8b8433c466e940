package com.garsadex.pocket.main.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.login.activity.SplashActivity;
import com.garsadex.pocket.sync.service.SyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import server.MoaServer;

/**
 * A crash log left by an earlier run is uploaded (PB_MonitorClientLogSaveReq) once the user has
 * logged in and the main screen knows the user's card; the uploaded file is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogUploadTest {

	private MoaServer server;

	@Before
	public void setUp() throws Exception {
		ServerClock.clearLogin();
		server = MoaServer.start(0);
		ConnectManager.setServerAddress("127.0.0.1", server.getPort());
	}

	@After
	public void tearDown() {
		SyncManager.getInstance().stop();
		ConnectManager.getInstance().disconnect();
		server.stop();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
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

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Intent logIn() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStarted(splash)).setup().get();
		((EditText) login.findViewById(R.id.login_account)).setText("admin@garsadex.example");
		((EditText) login.findViewById(R.id.login_password)).setText("Admin@123");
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

	private static File crashFile(String name, String text) throws Exception {
		File dir = new File(MoaApplication.getInstance().getFilesDir(), StoragePaths.CRASH_LOG_DIR_NAME);
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void leftCrashLogsAreUploadedAfterLogin() throws Exception {
		final File first = crashFile("20261214-1.0.txt", "java.lang.NullPointerException\n\tat a.b()");
		final File second = crashFile("20261214-1.0-2.txt", "java.lang.IllegalStateException");
		Intent main = logIn();
		assertTrue(first.exists());

		Robolectric.buildActivity(MoaFragmentTabActivity.class, main).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !first.exists() && !second.exists();
			}
		});
		assertFalse(MoaApplication.getInstance().getPreferences().getString("uploaded_crash_file_hashcode").isEmpty());
	}
}
