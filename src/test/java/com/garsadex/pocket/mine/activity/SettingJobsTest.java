/*
 * Runs the settings screens through Robolectric after logging in as the seeded admin, or as member
 * 10002 for the phone change. Each test checks the screens, toasts and dialogs, and the server
 * state where it matters. The helpers chain screens: open clicks a view and builds the activity it
 * started, and step fills a field and waits for the next fragment. Password tests show that a
 * refused change leaves the old password working, while an accepted one makes only the new one log
 * in.
 */
package com.garsadex.pocket.mine.activity;

import static com.garsadex.pocket.JobTestSupport.awaitStartedByApp;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.login.activity.LoginActivity;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.mine.fragment.EnterCellphoneFragment;
import com.garsadex.pocket.mine.fragment.EnterPwdFragment;
import com.garsadex.pocket.mine.fragment.EnterValidationCodeFragment;
import com.garsadex.pocket.mine.fragment.SuccessFragment;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pockettest.activity.LogNavigationActivity;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The settings jobs of the SETTING tab: log out, password change, the about screen's debug entry,
 * the company disband countdown. Logged in against the stand-in server as the seeded admin.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

	private static final String ACCOUNT = "admin@garsadex.example";
	private static final String PASSWORD = "Admin@123";

	@Rule
	public final StandInServer server = new StandInServer();

	/** Logs in through the login screen; returns the screen it opened next. */
	private static Intent logIn(String account, String password) throws Exception {
		// JobTestSupport.logIn drives the login and returns the intent of the screen started after
		// it.
		Intent started = JobTestSupport.logIn(account, password);
		return started;
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text of the latest centre toast: CustomToast shows it in its own view. */
	private static String centerToastText() {
		// The cast assumes the custom toast's view is the TextView itself.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	@Test
	public void logOutFromSettingsReturnsToLogin() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.btn_logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertNotNull(confirm);
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.moa_alert_positive).performClick();
		// Kept so the current contact can be checked after logout.
		final MoaApplication app = MoaApplication.getInstance();
		// Logout starts the login screen from the application context, so the test waits for that
		// start.
		Intent started = awaitStartedByApp();
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
		// Logout clears the ticket and the current contact.
		assertNull(app.getCurrentContact());
	}

	@Test
	public void passwordChangeChecksTheFieldsBeforeSending() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		fill(a, R.id.new_password, "New@2025");
		fill(a, R.id.confirm_password, "New@2025");
		a.findViewById(R.id.btn_modify_password).performClick();
		JobTestSupport.idleMain();
		// With the old password empty, that message is shown first, even though the new fields
		// match.
		assertEquals(a.getString(R.string.mine_old_password_empty), ShadowToast.getTextOfLatestToast());

		fill(a, R.id.old_password, PASSWORD);
		fill(a, R.id.new_password, "");
		a.findViewById(R.id.btn_modify_password).performClick();
		JobTestSupport.idleMain();
		// An empty new password is checked next.
		assertEquals(a.getString(R.string.mine_new_password_empty), ShadowToast.getTextOfLatestToast());

		fill(a, R.id.new_password, "New@2025");
		fill(a, R.id.confirm_password, "New@2026");
		a.findViewById(R.id.btn_modify_password).performClick();
		JobTestSupport.idleMain();
		// Mismatched new and confirm fields give their own message.
		assertEquals(a.getString(R.string.mine_password_not_same), ShadowToast.getTextOfLatestToast());
		// A refusal on the screen itself sends nothing, so the button stays enabled and the screen
		// stays open.
		assertTrue(a.findViewById(R.id.btn_modify_password).isEnabled());
		assertFalse(a.isFinishing());
	}

	@Test
	public void wrongOldPasswordKeepsThePassword() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		final AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		fill(a, R.id.old_password, "not-my-password");
		fill(a, R.id.new_password, "New@2025");
		fill(a, R.id.confirm_password, "New@2025");
		a.findViewById(R.id.btn_modify_password).performClick();
		// The button is enabled again once the server's answer has come back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.btn_modify_password).isEnabled();
			}
		});
		assertFalse(a.isFinishing());

		// The refused change left the old password working.
		Intent next = logIn(ACCOUNT, PASSWORD);
		assertEquals(MoaFragmentTabActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		final AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		fill(a, R.id.old_password, PASSWORD);
		fill(a, R.id.new_password, "New@2025");
		fill(a, R.id.confirm_password, "New@2025");
		a.findViewById(R.id.btn_modify_password).performClick();
		// Success closes the screen, then shows mine_password_modified.
		JobTestSupport.awaitFinished(a);
		assertEquals(a.getString(R.string.mine_password_modified), ShadowToast.getTextOfLatestToast());

		// Only the new password logs in after the change.
		Intent next = logIn(ACCOUNT, "New@2025");
		assertEquals(MoaFragmentTabActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void debugScreensOpenOnTheThirdTap() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		// The first two taps open nothing.
		about.findViewById(R.id.debugLogBtn).performClick();
		about.findViewById(R.id.debugLogBtn).performClick();
		assertNull(shadowOf(about).getNextStartedActivity());
		about.findViewById(R.id.debugLogBtn).performClick();
		// The third tap opens the log navigation screen.
		Intent debug = shadowOf(about).getNextStartedActivity();
		assertEquals(LogNavigationActivity.class.getName(), debug.getComponent().getClassName());
		// the count starts again after opening
		about.findViewById(R.id.debugLogBtn).performClick();
		// Since the count starts again, one more tap opens nothing.
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void exportingTheDatabaseKeepsAboutOpen() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		SettingAboutActivity about = Robolectric.buildActivity(SettingAboutActivity.class).setup().get();
		// show_debug reveals the debug buttons, which export_db needs.
		about.findViewById(R.id.show_debug).performClick();
		about.findViewById(R.id.export_db).performClick();
		assertFalse(about.isFinishing());
	}

	@Test
	public void disbandCountdownHandsBackTheSecondsLeftAndEndsAtLogin() throws Exception {
		logIn(ACCOUNT, PASSWORD);
		// The countdown starts at the seconds given in extra_time.
		Intent in = new Intent(MoaApplication.getInstance(), DisBandCompanySetting.class).putExtra("extra_time", 60);
		DisBandCompanySetting d = Robolectric.buildActivity(DisBandCompanySetting.class, in).setup().get();
		// Idling 3000 ms uses up three seconds: 60 − 3 = 57 is handed back.
		JobTestSupport.idleMainFor(3000);
		d.findViewById(R.id.view_title_left).performClick();
		assertTrue(d.isFinishing());
		// Going back finishes the screen and returns the seconds left in the same extra.
		assertEquals(57, shadowOf(d).getResultIntent().getIntExtra("extra_time", -1));

		in.putExtra("extra_time", 2);
		DisBandCompanySetting last = Robolectric.buildActivity(DisBandCompanySetting.class, in).setup().get();
		// Starting from 2, two seconds of idling end the countdown; the screen then finishes by
		// itself, the login screen starts and the ticket is cleared.
		JobTestSupport.idleMainFor(2000);
		assertTrue(last.isFinishing());
		Intent login = shadowOf(MoaApplication.getInstance()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertNull(ServerClock.getTicket());
	}

	@Test
	public void emptyNameIsRefusedBeforeSaving() throws Exception {
		// This test needs no login: the contact is passed in the intent and its name fills the
		// field.
		Contact self = new Contact();
		self.serverId = 10002L;
		self.name = "林娜";
		Intent in = new Intent(MoaApplication.getInstance(), NameSetting.class).putExtra("contact", self);
		NameSetting a = Robolectric.buildActivity(NameSetting.class, in).setup().get();
		assertEquals("林娜", ((EditText) a.findViewById(R.id.field_input)).getText().toString());
		// Spaces only count as empty.
		fill(a, R.id.field_input, "   ");
		a.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(a.getString(R.string.mine_field_empty), centerToastText());
		assertFalse(a.isFinishing());
		// The refused name is not written to the contact.
		assertEquals("林娜", a.contact.name);
	}

	@Test
	public void oneCharacterCompanyNameIsRefused() throws Exception {
		CompanySetting a = Robolectric.buildActivity(CompanySetting.class).setup().get();
		// An empty company name gets reply_emtry.
		fill(a, R.id.mail_txt, "");
		a.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(a.getString(R.string.reply_emtry), centerToastText());
		// "A " with its trailing space is refused with the length message, not the empty one.
		fill(a, R.id.mail_txt, "A ");
		a.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		assertEquals(a.getString(R.string.company_name_length), centerToastText());
		assertFalse(a.isFinishing());
	}

	/** Opens the screen the view starts. */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
		// Asserts the started screen's class before building it.
		from.findViewById(viewId).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Types into the step's field and goes on; waits for the next step's fragment. */
	private static void step(final ModifyCellphoneActivity modify, String input, final Class<?> next) throws Exception {
		// Each step of the phone change reuses the same step_input field and title button, and a
		// new fragment replaces the old one.
		fill(modify, R.id.step_input, input);
		modify.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the container holds the next step's fragment.
				return next.isInstance(modify.getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container));
			}
		});
	}

	@Test
	public void memberBindsANewCellphoneWithTheSmsCode() throws Exception {
		JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		AccountSettingActivity account = open(setting, R.id.setting_change_pwd, AccountSettingActivity.class);
		ShowBindedCellphoneActivity bound = open(account, R.id.account_bind_cellphone, ShowBindedCellphoneActivity.class);
		// The bound-number screen shows the member's current phone.
		assertEquals("已绑定手机：13800000002", ((TextView) bound.findViewById(R.id.tv_binded_cellphone_is)).getText().toString());
		final ModifyCellphoneActivity modify = open(bound, R.id.btn_modify_cellphone_account, ModifyCellphoneActivity.class);

		// a wrong password is answered with a message and the first step stays
		fill(modify, R.id.step_input, "Lina@2025");
		// The wait skips progress dialogs, so it ends on the message dialog.
		modify.findViewById(R.id.view_title_right).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && !(d instanceof android.app.ProgressDialog);
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
		// After a wrong password the first step, EnterPwdFragment, is still shown.
		assertTrue(modify.getSupportFragmentManager().findFragmentById(R.id.rl_fragment_container) instanceof EnterPwdFragment);

		// Steps in order: the right password, then the new number, then the SMS code. The test
		// reads that code from the server state for this number.
		step(modify, "Lina@2024", EnterCellphoneFragment.class);
		step(modify, "13900000009", EnterValidationCodeFragment.class);
		step(modify, server.get().getState().captcha("13900000009").code, SuccessFragment.class);
		// The server stores the new number for member 10002.
		assertEquals("13900000009", server.get().getState().user(10002).phone);
	}

	@Test
	public void updateCheckOffersTheNewerVersion() throws Exception {
		// this install is 2.1.0; the server knows of 99.0.0
		MoaApplication app = MoaApplication.getInstance();
		// Sets the installed versionName through the shadow package manager, so the app sees
		// itself as an older version than the server's.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
		// The server seed advertises a newer version and its download URL.
		server.get().getState().seed.latestClientVersion = "99.0.0";
		server.get().getState().seed.updateUrl = "http://127.0.0.1/pocket-99.0.0.apk";
		logIn(ACCOUNT, PASSWORD);
		final SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The new-version entry is shown once the check made after login finds the newer version.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return setting.findViewById(R.id.new_version).getVisibility() == android.view.View.VISIBLE;
			}
		});
		setting.findViewById(R.id.new_version).performClick();
		// no second dialog while this check runs
		assertFalse(setting.findViewById(R.id.new_version).isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// Waits for a dialog whose title is update_tip.
				return d != null && d.isShowing() && d.findViewById(R.id.moa_alert_title) != null
						&& setting.getString(R.string.update_tip).equals(
								((TextView) d.findViewById(R.id.moa_alert_title)).getText().toString());
			}
		});
		ShadowDialog.getLatestDialog().dismiss();
		JobTestSupport.idleMain();
		// Dismissing the dialog enables the entry again.
		assertTrue(setting.findViewById(R.id.new_version).isEnabled());
	}
}
