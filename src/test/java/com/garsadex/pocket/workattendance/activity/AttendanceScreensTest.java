/*
 * Drives the attendance screens under Robolectric and checks what they show against what the
 * server rule answers, read back through dayOnServer and settingsOnServer. The screens answer
 * asynchronously, so each step taps a view and then polls with waitFor until the views or the
 * server state reach the expected value. The tests share an order: setUp logs in before each test,
 * and the sign page must finish locating before its button is tapped. The history, record and
 * detail tests sign first, so those screens have a row to show. The static helpers (signThenOpen,
 * signOnThePage, awaitOpened, rows and shownTexts) carry those steps, so each test states only
 * what it checks.
 */
package com.garsadex.pocket.workattendance.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import com.amap.api.location.AMapLocationClient;
import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.workattendance.model.OutsideType;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.appservice.AutoSignInController;
import com.garsadex.pocket.appservice.AutoSignInService;
import android.app.AlarmManager;
import com.garsadex.pocket.mine.activity.SettingActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Button;
import android.widget.ImageView;
import com.garsadex.pocket.roster.pojo.Contact;
import android.widget.CheckBox;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.workattendance.net.SignSettingResponse;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import android.widget.LinearLayout;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.service.AttendanceApiTest.Wait;
import com.garsadex.pocket.StandInServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import android.provider.Settings;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import server.MoaServer;
import com.garsadex.pocket.workattendance.wedgit.SignInItemLayout;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The attendance sign page against the stand-in server: locate, sign in, sign out.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceScreensTest {

	/**
	 * JUnit applies the rule around each test. Its MoaServer is reached through server.get() only
	 * in the two-phone test; the other checks go through AttendanceApi and AttendanceRecordUtils.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Runs before every test, so each one starts logged in as the admin with the address book
	 * opened. autoSignSwitchIsTurnedOn reads getCurrentContact() at once and would fail on a null
	 * contact without this.
	 */
	@Before
	public void setUp() throws Exception {
		JobTestSupport.openAddressBook("admin@garsadex.example", "Admin@123");
	}

	/**
	 * Makes two taps on one page: the first must be stored as WA_BEGIN_WORK and the second as
	 * WA_END_WORK, each checked against the server record at the same index. A sign whose
	 * time_type is not WA_TIME_ON must start the abnormal-reason screen with its order id, and its
	 * reason is written before the next tap.
	 */
	@Test
	public void signInThenOutFromTheSignPage() throws Exception {
		final WorkAttendanceActivity page = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
		final TextView location = (TextView) page.findViewById(R.id.wa_location);
		final LinearLayout points = (LinearLayout) page.findViewById(R.id.wa_points);
		final Button sign = (Button) page.findViewById(R.id.wa_sign_btn);
		// The wait needs both time-point rows, an enabled button and a location text other than
		// the locating message, so the tap below does not happen while the page is still locating.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return points.getChildCount() == 2 && sign.isEnabled()
						&& !page.getString(R.string.sign_locationing).equals(location.getText().toString());
			}
		});
		assertEquals(page.getString(R.string.sign_on_workattendance), sign.getText().toString());

		for (int i = 0; i < 2; i++) {
			// The Callable below can capture only final locals, so the loop index is copied.
			final int row = i;
			// Formatting wa_signed_at with an empty argument leaves only its fixed words, so a
			// contains check tells that the row has turned to signed, whatever time it shows.
			final String signedLabel = page.getString(R.string.wa_signed_at, "");
			sign.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return points.getChildCount() == 2
							&& ((TextView) points.getChildAt(row)).getText().toString().contains(signedLabel);
				}
			});
			// Read after the row has changed, so the server is expected to hold the sign at index
			// i by now.
			PB_WaSignRecord record = dayOnServer().signs.get(i);
			assertEquals(i == 0 ? PB_WaType.WA_BEGIN_WORK : PB_WaType.WA_END_WORK, record.wa_type);
			// getNextStartedActivity removes the intent it returns, so an on-time sign must leave
			// nothing queued.
			Intent next = shadowOf(page).getNextStartedActivity();
			if (record.time_type == PB_WaSignTimeType.WA_TIME_ON) {
				assertNull(next);
			} else {
				assertEquals(WorkAttendanceUnNormalActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(record.order_id.longValue(), next.getLongExtra("orderid", 0));
				giveReason(next, i);
			}
			// The row must show the server's sign_time in the formatClockTime form, not just any
			// signed text.
			assertTrue(((TextView) points.getChildAt(i)).getText().toString()
					.contains(page.getString(R.string.wa_signed_at, DateUtils.formatClockTime(record.sign_time))));
		}
		// Once both points are signed, the button stays disabled and reads the all-signed label.
		assertFalse(sign.isEnabled());
		assertEquals(page.getString(R.string.wa_all_signed), sign.getText().toString());
	}

	/**
	 * With a set location property and a connected Office Wi-Fi, the first sign must open
	 * WorkattendanceOutsideWriteResult carrying that Wi-Fi. Choosing the row at position 1 must
	 * then open the reason screen with out_side BUSINESS_TRAVEL.
	 */
	@Test
	public void signOutsideAsksForTheOutsideType() throws Exception {
		// System properties are global to the JVM, so the finally block clears this one even when
		// an assertion fails.
		System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "31.2,121.5");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// newInstance gives a blank connection; SSID and BSSID are then set on the shadow of the
		// object the manager now returns.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		shadowOf(wifi.getConnectionInfo()).setSSID("Office");
		shadowOf(wifi.getConnectionInfo()).setBSSID("aa:bb:cc:00:00:01");
		try {
			// A button id of 0 makes signThenOpen tap nothing after signing, so the outside screen
			// has to be started by the sign itself.
			Intent outside = signThenOpen(0, WorkattendanceOutsideWriteResult.class);
			assertEquals("Office", ((WifiInfo) outside.getParcelableExtra("wifi_info")).ssid);
			WorkattendanceOutsideWriteResult types = Robolectric.buildActivity(WorkattendanceOutsideWriteResult.class,
					outside).setup().get();
			((ListView) types.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
			// The reason screen must be the next activity the type screen starts after the row
			// click.
			Intent reason = shadowOf(types).getNextStartedActivity();
			assertEquals(WorkAttendanceUnNormalActivity.class.getName(), reason.getComponent().getClassName());
			assertEquals(OutsideType.BUSINESS_TRAVEL.name(), reason.getStringExtra("out_side"));
		} finally {
			System.clearProperty(AMapLocationClient.PROPERTY_LOCATION);
		}
	}

	/** Writes the reason for an abnormal sign: refused while empty, then kept on the server's sign. */
	private static void giveReason(Intent intent, int index) throws Exception {
		// Built from the intent the sign page started, so the screen gets the orderid extra of the
		// sign it answers.
		final WorkAttendanceUnNormalActivity reason = Robolectric.buildActivity(WorkAttendanceUnNormalActivity.class,
				intent).setup().get();
		// An empty submit must toast the empty-reason message and keep the screen open; only the
		// second submit, after text is entered, may finish it.
		reason.findViewById(R.id.wa_unnormal_submit).performClick();
		assertEquals(reason.getString(R.string.wa_unnormal_reason_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reason.isFinishing());
		((EditText) reason.findViewById(R.id.wa_unnormal_reason)).setText("路上堵车");
		reason.findViewById(R.id.wa_unnormal_submit).performClick();
		// The server is read only after the screen finishes, so the reason is expected to be
		// stored by the time the screen closes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reason.isFinishing();
			}
		});
		// The index follows the caller's loop: 0 for the sign in, 1 for the sign out.
		assertEquals("路上堵车", dayOnServer().signs.get(index).reason);
	}

	/**
	 * Before the sign page has linked a group, the app settings screen shows no_app_setting and
	 * hides its sign rows; afterwards it lists two reminder rows. Switching the second row must
	 * store item 1 as an enabled WA_END_WORK reminder while item 0 stays off. The auto-sign row
	 * must then turn on and off, both on the server and in AutoSignInController.
	 */
	@Test
	public void signReminderIsSwitchedOnAndKept() throws Exception {
		SettingAPPActivity unlinked = Robolectric.buildActivity(SettingAPPActivity.class).setup().get();
		assertEquals(unlinked.getString(R.string.no_app_setting),
				((TextView) unlinked.findViewById(R.id.try_load)).getText().toString());
		assertEquals(View.GONE, unlinked.findViewById(R.id.sign_layout).getVisibility());
		unlinked.finish();

		// The sign page loads the day, which links the user's attendance group.
		final WorkAttendanceActivity page = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
		// Two time points on the page mean the day has loaded, and loading the day is what links
		// the group the settings screen needs.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) page.findViewById(R.id.wa_points)).getChildCount() == 2;
			}
		});
		// 设置 → 签到提醒
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_app).performClick();
		// JobTestSupport.open follows the screen the tap started.
		final SettingAPPActivity settings = JobTestSupport.open(setting, SettingAPPActivity.class);
		final LinearLayout rows = (LinearLayout) settings.findViewById(R.id.container);
		// Rows appear once the settings have loaded; index 1 is the end-work reminder, as the
		// server check below confirms.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 2;
			}
		});
		CheckBox endWork = (CheckBox) rows.getChildAt(1).findViewById(R.id.setting_app_switch);
		assertFalse(endWork.isChecked());
		endWork.performClick();
		// A one-element array lets the Callable hand out the last settings it loaded, which the
		// checks after the wait then read.
		final SignSettingResponse[] saved = new SignSettingResponse[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				saved[0] = settingsOnServer();
				return saved[0].items.get(1).enabled;
			}
		});
		assertEquals(PB_WaType.WA_END_WORK, saved[0].items.get(1).type);
		assertFalse(saved[0].items.get(0).enabled);

		// 印象签到 on: kept on the server, and the auto sign-in service is started (or its alarm set).
		settings.findViewById(R.id.ll_automatically).performClick();
		// The server flag and the local controller must both show on; either one alone does not
		// end the wait.
		waitFor(() -> settingsOnServer().autoSign && AutoSignInController.isAutoSignInOpen());
		// 印象签到 off: kept off, the service stopped and its alarm cancelled.
		settings.findViewById(R.id.ll_automatically).performClick();
		// getNextStoppedService removes each entry it returns, so the |= keeps a stop seen in an
		// earlier poll while the wait is still held up by the alarm check.
		final boolean[] stopped = new boolean[1];
		waitFor(() -> {
			Intent stop = shadowOf(MoaApplication.getInstance()).getNextStoppedService();
			stopped[0] |= stop != null && AutoSignInService.class.getName().equals(stop.getComponent().getClassName());
			return stopped[0] && shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE))
					.getNextScheduledAlarm() == null;
		});
		// Checked again after the wait, so that neither flag has turned back on.
		assertFalse(settingsOnServer().autoSign || AutoSignInController.isAutoSignInOpen());
	}

	/**
	 * The history button must open MyAttendanceHistoryActivity with one row. Tapping that row's
	 * date must open the detail screen for a day no older than 24 hours, and the detail must fill
	 * its sign list.
	 */
	@Test
	public void myHistoryListsTheSignedDayAndItsDetail() throws Exception {
		Intent open = signThenOpen(R.id.wa_history_btn, MyAttendanceHistoryActivity.class);
		final MyAttendanceHistoryActivity history = Robolectric.buildActivity(MyAttendanceHistoryActivity.class, open)
				.setup().get();
		ListView list = rows(history, 1);
		// The row is built from the unwrapped adapter, so position 0 is the first data row and not
		// a header.
		View row = adapterOf(list).getView(0, null, list);
		row.findViewById(R.id.date_layout).performClick();
		Intent detailIntent = shadowOf(history).getNextStartedActivity();
		assertEquals(MyAttendanceHistoryDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		long day = detailIntent.getLongExtra("date", 0);
		// A start-of-day time for today passes both bounds: signing at 15:00 gives a value 15
		// hours back, under the 24-hour limit and not in the future.
		assertTrue(day <= System.currentTimeMillis() && System.currentTimeMillis() - day < 24L * 3600 * 1000);

		final MyAttendanceHistoryDetailActivity detail = Robolectric.buildActivity(
				MyAttendanceHistoryDetailActivity.class, detailIntent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((LinearLayout) detail.findViewById(R.id.ll_sign_layout)).getChildCount() > 0;
			}
		});
	}

	/**
	 * The first sign, from the phone first used, is the bound one. The second sign, made under a
	 * new ANDROID_ID, must be flagged with sign_unbound in the detail, and tapping its time must
	 * open the reason screen with the bind-phone hint.
	 */
	@Test
	public void aSignFromAnotherPhoneThanTheBoundOneIsFlaggedInMyHistoryAndItsDetail() throws Exception {
		// The page returned belongs to the second phone, after both signs are on the server.
		WorkAttendanceActivity page = signOnTwoPhones(server.get());
		page.findViewById(R.id.wa_history_btn).performClick();
		MyAttendanceHistoryActivity history = JobTestSupport.open(page, MyAttendanceHistoryActivity.class);
		ListView list = rows(history, 1);
		JobTestSupport.visibleTexts(history.getWindow().getDecorView());
		// getChildAt counts header views as laid-out children, so the first data row sits after
		// getHeaderViewsCount() of them.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.date_layout).performClick();
		final MyAttendanceHistoryDetailActivity detail = JobTestSupport.open(history, MyAttendanceHistoryDetailActivity.class);
		final LinearLayout signs = (LinearLayout) detail.findViewById(R.id.ll_sign_layout);
		waitFor(() -> signs.getChildCount() == 2);
		// the header reads the day she signed on and its weekday; the rule's 09:00 and 18:00 read as that day's
		long signed = dayOnServer().signs.get(1).sign_time;
		String day = DateUtils.formatDate(signed);
		assertEquals(DateUtils.format(signed, "EEEE"), AttendanceAdminJobsTest.text(detail, R.id.day_week));
		assertEquals(DateUtils.format(signed, detail.getString(R.string.year_month_day)), AttendanceAdminJobsTest.text(detail, R.id.day_time));
		// The rule times are printed with the sign's date in front: the date, a space, then
		// 09:00:00 or 18:00:00.
		assertTrue(shownTexts(signs.getChildAt(0), new ArrayList<String>()).contains(day + " 09:00:00"));
		assertTrue(shownTexts(signs.getChildAt(1), new ArrayList<String>()).contains(day + " 18:00:00"));
		// shownTexts keeps whole texts, so this fails only if some shown view holds the bare date
		// with no time after it.
		assertFalse(shownTexts(detail.getWindow().getDecorView(), new ArrayList<String>()).contains(day));
		// the sign in, made on the phone she first signed from (the bound one), is not flagged; the sign out is
		String unbound = detail.getString(R.string.sign_unbound);
		// The sign-in item must not show the flag, while the window as a whole must, which ties
		// the flag to the sign out.
		assertFalse(JobTestSupport.visibleTexts(signs.getChildAt(0)).contains(unbound));
		String out = JobTestSupport.visibleTexts(detail.getWindow().getDecorView());
		assertTrue(out, out.contains(unbound));
		// its 考勤详情 shows the hint
		TextView time = ((SignInItemLayout) signs.getChildAt(1)).getSigninTime();
		assertTrue(time.isShown() && time.getText().toString().startsWith(unbound));
		time.performClick();
		WorkAttendanceReasonActivity reason = JobTestSupport.open(detail, WorkAttendanceReasonActivity.class);
		// The reason screen's text is polled rather than read once.
		waitFor(() -> JobTestSupport.visibleTexts(reason.getWindow().getDecorView()).contains(reason.getString(R.string.wa_bind_phone_hint)));
		// one line names the sign and its day, with no empty line on screen (another person's card is not shown)
		List<String> lines = shownTexts(reason.getWindow().getDecorView(), new ArrayList<String>());
		// The label and the date are joined by two spaces. Exactly one shown line may match, and
		// lines.toString() becomes the failure message.
		assertEquals(lines.toString(), 1, Collections.frequency(lines, reason.getString(R.string.sign_off_workattendance) + "  " + day));
		assertFalse(lines.toString(), lines.contains(""));
	}

	/** The texts of the text views laid out on screen: shown and not 0 px high. */
	static List<String> shownTexts(View v, List<String> out) {
		// isShown needs the view and every ancestor to be visible and attached, and the height
		// check drops views laid out at zero size.
		if (v instanceof TextView && v.isShown() && v.getHeight() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		// For a view that is not a ViewGroup, the loop condition fails at once, so leaves end the
		// recursion; texts come out depth-first in child order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			shownTexts(((ViewGroup) v).getChildAt(i), out);
		}
		// The list passed in is filled and also returned, so callers can pass a new list inline.
		return out;
	}

	/**
	 * The record button must open WorkAttendanceRecordActivity for the day's server id, and its
	 * single row must read as the signed day. Tapping that row must open
	 * WorkAttendanceDetailActivity for the same server id and day.
	 */
	@Test
	public void groupRecordsListTheSignedDayAndOpenItsDetail() throws Exception {
		Intent open = signThenOpen(R.id.wa_record_btn, WorkAttendanceRecordActivity.class);
		assertEquals(dayOnServer().server_id.longValue(), open.getLongExtra("serverid", 0));
		final WorkAttendanceRecordActivity records = Robolectric.buildActivity(WorkAttendanceRecordActivity.class, open)
				.setup().get();
		ListView list = rows(records, 1);
		View row = adapterOf(list).getView(0, null, list);
		row.findViewById(R.id.date_layout).performClick();
		Intent detail = shadowOf(records).getNextStartedActivity();
		assertEquals(WorkAttendanceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The defaults 0 and -1 differ, so a missing serverid on either intent cannot make the two
		// values match.
		assertEquals(open.getLongExtra("serverid", 0), detail.getLongExtra("serverid", -1));
		long day = detail.getLongExtra("date", 0);
		assertTrue(System.currentTimeMillis() - day < 24L * 3600 * 1000);
		// The row reads as that day (a day start in milliseconds).
		assertTrue(JobTestSupport.visibleTexts(row).contains(DateUtils.format(day, records.getString(R.string.month_day_week))));
	}

	/** Signs once on the sign page, then taps its button (if any); returns the intent that opens the screen. */
	private static Intent signThenOpen(int button, Class<?> screen) throws Exception {
		final WorkAttendanceActivity page = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
		final Button sign = (Button) page.findViewById(R.id.wa_sign_btn);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sign.isEnabled() && !page.getString(R.string.sign_locationing)
						.equals(((TextView) page.findViewById(R.id.wa_location)).getText().toString());
			}
		});
		sign.performClick();
		// Any sign list on the server ends the wait; the number of signs is not checked here.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return dayOnServer().signs != null;
			}
		});
		if (button != 0) {
			page.findViewById(button).performClick();
		}
		// awaitOpened skips other screens the sign may start, such as the abnormal-reason screen,
		// until the wanted one appears.
		return awaitOpened(page, screen);
	}

	/** Waits until the screen given starts that screen (past the others it starts); returns its intent. */
	static Intent awaitOpened(Activity page, Class<?> screen) throws Exception {
		// The array carries the found intent out of the lambda.
		final Intent[] open = new Intent[1];
		waitFor(() -> {
			// Each poll drains queued start intents with nextStarted until the wanted class turns
			// up. Intents for other screens are dropped, and the loop stops at the match, so later
			// intents stay queued.
			for (Intent next = nextStarted(page); next != null && open[0] == null; next = nextStarted(page)) {
				open[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
			}
			return open[0] != null;
		});
		return open[0];
	}

	/**
	 * With 考勤绑定手机 bought and switched on (by the test, as the admin logged in), 李娜 signs in from APP → 考勤 on her
	 * phone, then logs in on another phone (another ANDROID_ID) and signs out there; returns that phone's sign page.
	 */
	static WorkAttendanceActivity signOnTwoPhones(MoaServer server) throws Exception {
		// Buys in the store first, then switches attendanceBinding on through StoreService.
		JobTestSupport.buyInStore(server, "36", 1);
		// A Boolean rather than a boolean, so null means no answer yet, while true and false are
		// the two callback outcomes.
		final Boolean[] on = new Boolean[1];
		StoreService.setFunctionStatus("attendanceBinding", 1, new StoreCallback<Boolean>() {
			public void onSuccess(Boolean data) {
				on[0] = true;
			}

			public void onError(int errorCode, String message) {
				on[0] = false;
			}
		});
		waitFor(() -> on[0] != null);
		assertTrue(on[0]);
		// The first sign is made under the device's starting ANDROID_ID, which becomes the bound
		// phone.
		signOnThePage(1);
		// Changing ANDROID_ID makes the next login look like a different phone.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9f3c2a7e51d04b68");
		return signOnThePage(2);
	}

	/** 李娜 logs in, opens APP → 考勤 and taps the sign button, until the server holds her sign of that number. */
	static WorkAttendanceActivity signOnThePage(int number) throws Exception {
		// Each call logs in again through the tabs, so the second call runs as a new login after
		// the ANDROID_ID change.
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		WorkflowHomeTest.startApp(tabs, "考勤");
		final WorkAttendanceActivity page = JobTestSupport.open(tabs, WorkAttendanceActivity.class);
		final Button sign = (Button) page.findViewById(R.id.wa_sign_btn);
		waitFor(() -> sign.isEnabled() && ((LinearLayout) page.findViewById(R.id.wa_points)).getChildCount() == 2
				&& !page.getString(R.string.sign_locationing).equals(((TextView) page.findViewById(R.id.wa_location)).getText().toString()));
		sign.performClick();
		// before she changes phones, this page shows the sign too (its answer and the reload after it have come)
		final LinearLayout points = (LinearLayout) page.findViewById(R.id.wa_points);
		// A row counts as signed once it no longer shows sign_unsign. For number 2, the server
		// must hold two signs and both rows must read as signed, so the page has taken the answer
		// and the reload after it.
		waitFor(() -> {
			int signed = 0;
			for (int i = 0; i < points.getChildCount(); i++) {
				signed += ((TextView) points.getChildAt(i)).getText().toString().contains(page.getString(R.string.sign_unsign)) ? 0 : 1;
			}
			return dayOnServer().signs != null && dayOnServer().signs.size() == number && signed == number;
		});
		return page;
	}

	/** Waits for the screen's first list to hold that many rows. */
	static ListView rows(final Activity screen, final int count) throws Exception {
		// The list is looked up again on each poll, so a list laid out after the first poll is
		// still found.
		final ListView[] list = new ListView[1];
		waitFor(() -> {
			list[0] = findList(screen.getWindow().getDecorView());
			// rowsOf counts only data rows, so header views cannot make the count match early.
			return list[0] != null && list[0].getAdapter() != null && rowsOf(list[0]) == count;
		});
		return list[0];
	}

	/**
	 * Searches depth-first and returns the first ListView in child order (the root itself if it is
	 * one), or null when there is none.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	static ListAdapter adapterOf(ListView list) {
		ListAdapter a = list.getAdapter();
		// A ListView with header or footer views wraps its adapter in HeaderViewListAdapter;
		// unwrapping it gives positions and counts of data rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int rowsOf(ListView list) {
		return adapterOf(list).getCount();
	}

	/**
	 * The user's autoAttendanceStatus starts at 0. After one sign, tapping the switch must start
	 * auto sign-in, set the status to 1, show switch_open and raise no set-failed toast.
	 */
	@Test
	public void autoSignSwitchIsTurnedOn() throws Exception {
		final Contact me = MoaApplication.getInstance().getCurrentContact();
		assertEquals(0, me.autoAttendanceStatus);
		// The returned intent is unused; the call is made for the sign and the group link that
		// comes with it.
		signThenOpen(R.id.wa_history_btn, MyAttendanceHistoryActivity.class);
		final AutoSignHelperActivity helper = Robolectric.buildActivity(AutoSignHelperActivity.class).setup().get();
		final ImageView check = (ImageView) helper.findViewById(R.id.img_choose);
		// getCreatedFromResId tells which drawable resource the switch image was made from.
		assertEquals(R.drawable.switch_shut, shadowOf(check.getDrawable()).getCreatedFromResId());
		helper.findViewById(R.id.ll_automatically).performClick();
		// The server took it (a refused update turns the switch back and starts nothing); the user is in a group (the
		// sign page linked it): the auto sign-in service is started.
		waitFor(() -> AutoSignInController.isAutoSignInOpen());
		assertEquals(1, MoaApplication.getInstance().getCurrentContact().autoAttendanceStatus);
		assertEquals(R.drawable.switch_open, shadowOf(check.getDrawable()).getCreatedFromResId());
		assertFalse(helper.getString(R.string.error_set_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	static SignSettingResponse settingsOnServer() throws Exception {
		// The latch blocks the test thread until the callback runs. countDown happening before
		// await returns makes out[0], written in the callback, visible here.
		final CountDownLatch done = new CountDownLatch(1);
		final SignSettingResponse[] out = new SignSettingResponse[1];
		AttendanceRecordUtils.loadSignSettings(false, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				out[0] = (SignSettingResponse) result.data;
				done.countDown();
			}
		});
		// Waits 20 seconds at most; a timeout or a null result fails the test.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNotNull(out[0]);
		return out[0];
	}

	static PB_WaGetDayRsp dayOnServer() throws Exception {
		Wait<PB_WaGetDayRsp> day = new Wait<PB_WaGetDayRsp>();
		// Uses server id 0 with the current time, the same server id the sign request in
		// AttendanceApiTest uses. Wait.get blocks up to 20 seconds and fails on any error code.
		AttendanceApi.loadDay(0L, System.currentTimeMillis(), day);
		return day.get();
	}
}
