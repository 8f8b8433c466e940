/*
 * Writes crash log files into the CRASH_LOG_DIR_NAME folder under the app's files directory, then
 * logs in. It then starts the main tab screen and polls until both files are gone and an upload
 * marker is saved in preferences. The second test checks only that the application object kept a
 * CrashHandler. After each test the shared SyncManager is stopped.
 */
package com.garsadex.pocket.main.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.TestMoaApplication;
import com.garsadex.pocket.constants.StoragePaths;
import com.garsadex.pocket.crash.CrashHandler;
import com.garsadex.pocket.sync.service.SyncManager;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * A crash log left by an earlier run is uploaded (PB_MonitorClientLogSaveReq) once the user has
 * logged in and the main screen knows the user's card; the uploaded file is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogUploadTest {

	@Rule
	public final StandInServer server = new StandInServer();

	@After
	public void tearDown() {
		// SyncManager is a singleton, so it is stopped after each test and its work cannot run on
		// into the next test.
		SyncManager.getInstance().stop();
	}

	private static Intent logIn() throws Exception {
		Intent started = JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return started;
	}

	private static File crashFile(String name, String text) throws Exception {
		// mkdirs returns false when the folder already exists; that case is fine here.
		File dir = new File(MoaApplication.getInstance().getFilesDir(), StoragePaths.CRASH_LOG_DIR_NAME);
		dir.mkdirs();
		File f = new File(dir, name);
		// FileOutputStream empties any file already at this name, so each test writes the text
		// exactly as given.
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	@Test
	public void leftCrashLogsAreUploadedAfterLogin() throws Exception {
		// Two files, so the test proves every log left behind is uploaded, not just the first one
		// found.
		final File first = crashFile("20261214-1.0.txt", "java.lang.NullPointerException\n\tat a.b()");
		final File second = crashFile("20261214-1.0-2.txt", "java.lang.IllegalStateException");
		Intent main = logIn();
		// Logging in alone does not upload anything; the upload waits for the main screen.
		assertTrue(first.exists());

		// setup() takes the activity through create, start and resume, so the upload logic tied to
		// those steps runs.
		Robolectric.buildActivity(MoaFragmentTabActivity.class, main).setup();
		waitFor(new Callable<Boolean>() {
			// Polled by waitFor until both files are deleted.
			public Boolean call() {
				return !first.exists() && !second.exists();
			}
		});
		// After an upload, a value is saved under the "uploaded_crash_file_hashcode" preference
		// key.
		assertFalse(MoaApplication.getInstance().getPreferences().getString("uploaded_crash_file_hashcode").isEmpty());
	}

	/** the start installs the crash handler that writes these logs (kept out of the test JVM) */
	@Test
	public void theStartInstallsTheCrashHandler() {
		// The test application keeps the handler in a static field rather than installing it for
		// the test JVM.
		assertTrue(TestMoaApplication.crashHandler instanceof CrashHandler);
	}
}
