/*
 * Checks the version check on the settings screen. settings sets the installed version name on the
 * shadow package manager, seeds the StandInServer with the latest version and its download URL,
 * logs in and builds SettingActivity. Each test then waits for the new-version or newest-version
 * view, taps the new-version button, and reads the title of the dialog that opens through
 * dialogTitle.
 */
package com.garsadex.pocket.utils.update;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.mine.activity.SettingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Update check from the settings screen: a newer version on the server shows the new-version
 * button, and tapping it asks whether to update; an installed version that is the newest says so.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * The installed version and the server's seed are set before the activity is built and set up,
	 * so anything the screen asks for while it starts already sees both. For example, "1.0.0"
	 * against "1.2.0" gives a download URL ending in pocket-1.2.0.apk.
	 */
	private SettingActivity settings(String installed, String latest) throws Exception {
		MoaApplication app = MoaApplication.getInstance();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = installed;
		server.get().getState().seed.latestClientVersion = latest;
		server.get().getState().seed.updateUrl = "http://127.0.0.1/pocket-" + latest + ".apk";
		JobTestSupport.logIn("admin@garsadex.example", "Admin@123");
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static String dialogTitle() throws Exception {
		// The dialog can appear after the tap returns, so this polls until the latest dialog
		// exists and is showing before its title view is read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.moa_alert_title)).getText().toString();
	}

	@Test
	public void aNewerVersionIsOfferedForUpdate() throws Exception {
		final SettingActivity s = settings("1.0.0", "1.2.0");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.findViewById(R.id.new_version).getVisibility() == View.VISIBLE;
			}
		});
		s.findViewById(R.id.new_version).performClick();
		assertEquals(s.getString(R.string.update_tip), dialogTitle());
	}

	@Test
	public void theNewestVersionIsToldSo() throws Exception {
		final SettingActivity s = settings("1.2.0", "1.2.0");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.findViewById(R.id.newest_version).getVisibility() == View.VISIBLE;
			}
		});
		// The same new_version button is tapped as in the test above. With equal versions it is
		// expected to open the notice that this version is the newest.
		s.findViewById(R.id.new_version).performClick();
		assertEquals(s.getString(R.string.version_update_tip), dialogTitle());
	}

	@Test
	public void closingTheNewestVersionNoticeFreesTheButton() throws Exception {
		final SettingActivity s = settings("1.2.0", "1.2.0");
		// This test does not wait for the newest-version view: the tap comes straight after setup,
		// and dialogTitle does the waiting.
		s.findViewById(R.id.new_version).performClick();
		assertEquals(s.getString(R.string.version_update_tip), dialogTitle());
		ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		// Runs the main looper's pending work, so whatever the positive button posted has happened
		// before the button's enabled state is read.
		JobTestSupport.idleMain();
		assertTrue(s.findViewById(R.id.new_version).isEnabled());
	}
}
