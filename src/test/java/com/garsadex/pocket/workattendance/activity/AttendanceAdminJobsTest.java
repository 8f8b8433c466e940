/*
 * Drives the attendance admin's screens end to end under Robolectric against the StandInServer
 * rule. Signs are made through AttendanceApi.sign or by tapping the sign page; then the record
 * list, day statistics, overtime, month and personal reports, group settings and restore screens
 * are opened and read. Screens are built one at a time: each tap's started intent is taken with
 * nextStarted and built with open, which checks the target class, and results go back by hand
 * through receiveResult or newIntent. Several tests move the default time zone so the phone's
 * clock reads a chosen time; tearDown puts the original zone back.
 */
package com.garsadex.pocket.workattendance.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static com.garsadex.pocket.workattendance.activity.AttendanceScreensTest.adapterOf;
import static com.garsadex.pocket.workattendance.activity.AttendanceScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.garsadex.natgas.R;
import com.garsadex.pocket.map.MapActivity;
import com.garsadex.pocket.map.MapSearchActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_WaItemSetReq;
import com.garsadex.pocket.protobuf.PB_WaPosition;
import com.garsadex.pocket.protobuf.PB_WaDayTimes;
import com.garsadex.pocket.protobuf.PB_WaWifi;
import com.garsadex.pocket.uin.common.PullListView;
import android.widget.CompoundButton;
import org.robolectric.shadows.ShadowWifiInfo;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.activity.chooser.ChooserJobsTest;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.SelectTimeDialog;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import server.AttendanceHandlers;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import org.robolectric.android.controller.ActivityController;
import com.garsadex.pocket.mine.activity.RestoreWorkAttendanceActivity;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignRecord;
import com.garsadex.pocket.protobuf.PB_WaSignReq;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.workattendance.activity.overtime.WorkAttendanceOverTimeDetailActivity;
import com.garsadex.pocket.workattendance.activity.overtime.WorkAttendanceOverTimeDetailSignActivity;
import com.garsadex.pocket.workattendance.activity.overtime.WorkAttendanceUnOverTimeDetailSignActivity;
import com.garsadex.pocket.workattendance.activity.report.MonthReportActivity;
import com.garsadex.pocket.workattendance.activity.report.PersonalReportActivity;
import com.garsadex.pocket.workattendance.activity.report.ReportOutSideDetailActivity;
import com.garsadex.pocket.workattendance.activity.report.UnSignReportActivity;
import com.garsadex.pocket.workattendance.net.GetExtraStatDetailRsp;
import com.garsadex.pocket.workattendance.net.WorkAttendanceSumSignResponse;
import com.garsadex.pocket.workattendance.service.AttendanceApi;
import com.garsadex.pocket.workattendance.service.AttendanceApiTest.Wait;
import com.garsadex.pocket.workattendance.net.SyncMode;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the group's admin does: the attendance groups (settings, a deleted group restored), and what
 * is read from the signs, from the group's record list on: a day's statistic lists, an overtime day
 * with one sign's detail, the month summary of my history, month and personal reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendanceAdminJobsTest {

	/** The groups' place on the stand-in server, and a point far outside it. */
	static final double LAT = 22.543099, LON = 113.946506, FAR_LAT = 31.2, FAR_LON = 121.5;

	/**
	 * The StandInServer rule; tests reach its state through server.get() to backdate signs, read
	 * saved group rules and check what was stored.
	 */
	@Rule
	public final StandInServer server = new StandInServer();

	/** The zone of the phone before a test moved it. */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// Every test starts logged in as the admin with the address book open. Sign calls made
		// later go under whichever account was opened last, which
		// dayStatisticsListTheAbnormalAndOutsideSigns uses to sign first as 李娜 and then as the
		// admin.
		JobTestSupport.openAddressBook("admin@garsadex.example", "Admin@123");
	}

	@After
	public void tearDown() {
		// The zone field was read when JUnit built this test's instance, before the test body
		// could move it. Restoring it here keeps a shifted clock from leaking into the next test.
		TimeZone.setDefault(zone);
	}

	static WorkAttendanceSumSignResponse sign(long serverId, PB_WaType type, double lat, double lon) throws Exception {
		// Every sign made here uses sign index 0 and the fixed address 签到地点. The response that
		// signed.get() returns carries the rangeType, timeType, mode, orderId and signTime that
		// the tests read.
		Wait<WorkAttendanceSumSignResponse> signed = new Wait<WorkAttendanceSumSignResponse>();
		AttendanceApi.sign(new PB_WaSignReq.Builder().server_id(serverId).wa_type(type).sign_index(0).latitude(lat)
				.longitude(lon).address("签到地点").build(), signed);
		return signed.get();
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Comparing the intent's target with the expected class makes a tap that opened the wrong
		// screen fail here, naming both classes, instead of building the expected activity from an
		// intent meant for another screen.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The group's record list with one signed day; clicks its date row. */
	private static Intent openFromRecords(long serverId, int rowView) throws Exception {
		// The record list is built directly with the group's server id and name. rows(records, 1)
		// comes before the click so the adapter already holds the one signed day. getView without
		// a convertView makes a fresh row for position 0, so the click does not depend on the list
		// having laid that row out.
		WorkAttendanceRecordActivity records = Robolectric.buildActivity(WorkAttendanceRecordActivity.class,
				new Intent().putExtra("serverid", serverId).putExtra("groupname", "考勤组")).setup().get();
		ListView list = rows(records, 1);
		adapterOf(list).getView(0, null, list).findViewById(rowView).performClick();
		return nextStarted(records);
	}

	/** The admin: APP → 考勤, then that button, pressed until it starts a screen (it does once the day has loaded); returns its intent. */
	private static Intent fromAttendancePage(int button) throws Exception {
		return fromAttendancePage("admin@garsadex.example", "Admin@123", button);
	}

	private static Intent fromAttendancePage(String account, String password, int button) throws Exception {
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs(account, password);
		WorkflowHomeTest.startApp(tabs, "考勤");
		WorkAttendanceActivity page = JobTestSupport.open(tabs, WorkAttendanceActivity.class);
		// A one-element array lets the lambda hand the started intent out, because a lambda may
		// only capture effectively final locals. The button is clicked again on every poll: until
		// the day has loaded, a click starts nothing and nextStarted gives null.
		Intent[] open = new Intent[1];
		waitFor(() -> {
			page.findViewById(button).performClick();
			open[0] = nextStarted(page);
			return open[0] != null;
		});
		return open[0];
	}

	/**
	 * With the signs moved to an earlier month: the list opened from APP → 考勤, then a tap on the month header shown
	 * above the first day as the screen lays it out; returns the intent the tap started.
	 */
	private static Intent fromMonthHeader(Class<? extends Activity> screen, Intent opened, int days) throws Exception {
		Activity list = open(screen, opened);
		ListView dates = rows(list, days);
		// The returned texts are dropped. The call lays the screen out, as laidOut also relies on,
		// so the rows read below have real positions and heights.
		JobTestSupport.visibleTexts(list.getWindow().getDecorView());
		// getChildAt counts only rows on screen, so the first child after the header views is the
		// topmost day row, which carries the month header above its date.
		View row = dates.getChildAt(dates.getHeaderViewsCount());
		View header = row.findViewById(R.id.month_layout);
		// The header must be shown, more than 0 px high, and must end above the date part of the
		// same row, where a finger would find it.
		assertTrue(header.findViewById(R.id.month_txt).isShown() && header.getHeight() > 0
				&& header.getBottom() <= row.findViewById(R.id.date_layout).getTop());
		header.performClick();
		return nextStarted(list);
	}

	@Test
	public void dayStatisticsListTheAbnormalAndOutsideSigns() throws Exception {
		JobTestSupport.openAddressBook("lina@garsadex.example", "Lina@2024");
		// 李娜 signs out far from the group's place, at FAR_LAT and FAR_LON, which the server must
		// rate as outside.
		final WorkAttendanceSumSignResponse away = sign(0L, PB_WaType.WA_END_WORK, FAR_LAT, FAR_LON);
		assertEquals(PB_WaSignRangeType.WA_RANGE_TYPE_OUT, away.rangeType);
		final CountDownLatch given = new CountDownLatch(1);
		// A business-travel reason is given for that outside sign. The latch waits up to 20
		// seconds for the callback, and the test fails if it never comes.
		AttendanceRecordUtils.submitReason(away.serverId, away.orderId, away.signTime, "拜访客户",
				PB_WaOutType.WA_OUT_BUSINESS_TRAVEL, away.address, new ResultCallback() {
					public <T> void onResult(CallbackResult<T> result) {
						given.countDown();
					}
				});
		assertTrue(given.await(20, TimeUnit.SECONDS));
		JobTestSupport.openAddressBook("admin@garsadex.example", "Admin@123");
		// The admin then signs in and out at the group's place. Below, end's timeType decides
		// which list is checked, and begin's orderId is used when the sign-out was not early.
		WorkAttendanceSumSignResponse begin = sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON);
		WorkAttendanceSumSignResponse end = sign(0L, PB_WaType.WA_END_WORK, LAT, LON);

		WorkAttendanceDetailActivity day = open(WorkAttendanceDetailActivity.class,
				openFromRecords(1L, R.id.date_layout));
		final ListView statRows = (ListView) day.findViewById(android.R.id.list);
		// Nobody but the admin signed in; 张伟 did not sign out.
		waitFor(() -> statRows.getAdapter().getItem(3).toString().endsWith(day.getString(R.string.wa_member_count, 2)));
		// The day's statistic rows end in their member counts: row 3 was polled until it read 2,
		// and row 7 must read 1.
		assertTrue(statRows.getAdapter().getItem(7).toString().endsWith(day.getString(R.string.wa_member_count, 1)));
		// A click on row 3 opens the list of those who did not sign in. Its two entries load after
		// the screen is built, so they are polled for.
		statRows.performItemClick(null, 3, 0);
		final WorkattendanceReasonList unsigned = open(WorkattendanceReasonList.class, nextStarted(day));
		waitFor(() -> unsigned.adapter.getDisplayItems().size() == 2);
		assertEquals(10002L, unsigned.adapter.getDisplayItems().get(0).pid);
		// At any time of day, signing out is early (before 18:00) or signing in late (after 09:00). An
		// early sign made outside is listed as early as well as outside.
		boolean early = end.timeType == PB_WaSignTimeType.WA_TIME_EARLY;
		// Row 5 lists early sign-outs and row 1 late sign-ins. If the admin's sign-out was early,
		// 李娜's outside sign-out is early as well, so the list holds 2 signs and hers comes first.
		// Otherwise it holds only the admin's late sign-in.
		statRows.performItemClick(null, early ? 5 : 1, 0);
		final WorkattendanceReasonList abnormal = open(WorkattendanceReasonList.class, nextStarted(day));
		final int signs = early ? 2 : 1;
		waitFor(() -> abnormal.adapter.getDisplayItems().size() == signs);
		// The screen's header must carry the matching count: "2" in the early sign-out string, or
		// "1" in the late sign-in string.
		assertTrue(JobTestSupport.visibleTexts(abnormal.getWindow().getDecorView()).contains(early
				? abnormal.getString(R.string.late_for_offwork_num, "2") : abnormal.getString(R.string.late_for_onwork_num, "1")));
		assertEquals((early ? away : begin).orderId,
				abnormal.adapter.getDisplayItems().get(0).orderId);

		// Row 6 opens the outside detail. Its three kind rows must be labelled from the out_side
		// array in the order personnel, travel, other.
		statRows.performItemClick(null, 6, 0);
		WorkattendanceOutSideDetailActivity outside = open(WorkattendanceOutSideDetailActivity.class, nextStarted(day));
		String[] kinds = outside.getResources().getStringArray(R.array.out_side);
		int[] kindRows = { R.id.outside_personnnel, R.id.outside_travel, R.id.outside_other };
		for (int i = 0; i < kindRows.length; i++) {
			assertEquals(kinds[i], ((TextView) outside.findViewById(kindRows[i]).findViewById(R.id.form_name)).getText().toString());
		}
		assertTrue(JobTestSupport.visibleTexts(outside.getWindow().getDecorView())
				.contains(outside.getString(R.string.noon_signout_num, 1)));
		// The travel row's value loads later, so it is polled until it reads 1 followed by the
		// people string. The personnel row must read 0 at that point.
		final TextImageNormalForm travel = (TextImageNormalForm) outside.findViewById(R.id.outside_travel);
		final String one = "1" + outside.getString(R.string.people);
		waitFor(() -> one.equals(travel.getValue()));
		assertEquals("0" + outside.getString(R.string.people),
				((TextImageNormalForm) outside.findViewById(R.id.outside_personnnel)).getValue());
		// Tapping the travel row must list exactly 李娜's outside sign, matched by the orderId her
		// sign call returned.
		travel.performClick();
		final WorkattendanceReasonList travelled = open(WorkattendanceReasonList.class, nextStarted(outside));
		waitFor(() -> travelled.adapter.getDisplayItems().size() == 1);
		assertEquals(away.orderId, travelled.adapter.getDisplayItems().get(0).orderId);
	}

	@Test
	public void unboundSignsAreFilteredByKind() throws Exception {
		// The admin signs out once at the group's place, so the day has a sign for the unbound row
		// to open on.
		sign(0L, PB_WaType.WA_END_WORK, LAT, LON);
		WorkAttendanceDetailActivity day = open(WorkAttendanceDetailActivity.class,
				openFromRecords(1L, R.id.date_layout));
		((ListView) day.findViewById(android.R.id.list)).performItemClick(null, WorkAttendanceDetailActivity.ROW_UNBOUND, 0);
		WorkattendanceNoBoundReasonList unbound = open(WorkattendanceNoBoundReasonList.class, nextStarted(day));
		// The title's right button starts the kind filter for a result; its intent is kept so the
		// result can be handed back under it.
		unbound.findViewById(R.id.view_title_right).performClick();
		Intent filter = shadowOf(unbound).getNextStartedActivityForResult().intent;
		// The company has no bind-phone rule (a store product): every sign was made on the bound phone.
		SelectFilterNoBoundReasonList kinds = open(SelectFilterNoBoundReasonList.class, filter);
		// The out-of-range kind must be listed with 0 people, in the form built here from
		// out_of_range, "(0", person and ")".
		assertTrue(JobTestSupport.visibleTexts(kinds.getWindow().getDecorView())
				.contains(kinds.getString(R.string.out_of_range) + "(0" + kinds.getString(R.string.person) + ")"));
		((ListView) kinds.findViewById(android.R.id.list)).performItemClick(null, 3, 3);
		// The filter's result is handed back to the list by hand under the same request intent.
		// After that filter, the list must be empty.
		shadowOf(unbound).receiveResult(filter, Activity.RESULT_OK, shadowOf(kinds).getResultIntent());
		assertEquals(0, unbound.adapter.getCount());
	}

	@Test
	public void signsFromAnotherPhoneThanTheBoundOneAreCountedAndListedAmongTheUnboundSigns() throws Exception {
		AttendanceScreensTest.signOnTwoPhones(server.get());
		// the next day 李娜 signs in and out on the other phone
		AttendanceHandlers.of(server.get()).backdate(1);
		AttendanceScreensTest.signOnThePage(1);
		AttendanceScreensTest.signOnThePage(2);
		// The server's own records of the day's signs; their times, ranges, time types and
		// addresses are compared with the rows shown.
		List<PB_WaSignRecord> signs = AttendanceScreensTest.dayOnServer().signs;
		WorkAttendanceRecordActivity records = open(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn));
		// The record list must hold two days. The topmost row, found after the layout pass, is the
		// day opened.
		ListView dates = rows(records, 2);
		JobTestSupport.visibleTexts(records.getWindow().getDecorView());
		dates.getChildAt(dates.getHeaderViewsCount()).findViewById(R.id.date_layout).performClick();
		WorkAttendanceDetailActivity day = open(WorkAttendanceDetailActivity.class, nextStarted(records));
		ListView statRows = (ListView) day.findViewById(android.R.id.list);
		String[] works = day.getResources().getStringArray(R.array.one_attendance);
		// lines holds the sign-on and sign-off labels, and offTime holds the tag an off-time sign
		// gets: late for the sign-in (i = 0), early for the sign-out (i = 1).
		int[] lines = { R.string.sign_on_workattendance, R.string.sign_off_workattendance };
		int[] offTime = { R.string.sign_late, R.string.leave_early };
		for (int i = 0; i < 2; i++) {
			// her sign in (上班), then her sign out (下班): one person, a row with its time line and tag
			String row = works[i] + day.getString(R.string.sign_unbound) + "  " + day.getString(R.string.wa_member_count, 1);
			// Row i is polled for by its full text: the one_attendance name, the unbound label,
			// two spaces and a member count of 1.
			waitFor(() -> JobTestSupport.visibleTexts(statRows).contains(row));
			// The two unbound rows sit at ROW_UNBOUND and the position after it, sign-in first.
			statRows.performItemClick(null, WorkAttendanceDetailActivity.ROW_UNBOUND + i, 0);
			WorkattendanceNoBoundReasonList unbound = open(WorkattendanceNoBoundReasonList.class, nextStarted(day));
			ListView list = rows(unbound, 1);
			assertTrue(JobTestSupport.visibleTexts(unbound.getWindow().getDecorView())
					.contains(unbound.getString(R.string.sign_unbound) + "(1)"));
			// Only the first data row's text is read, past any header views.
			String shown = JobTestSupport.visibleTexts(list.getChildAt(list.getHeaderViewsCount()));
			PB_WaSignRecord sign = signs.get(i);
			// The expected tag is chosen in order: out of range wins; otherwise on time, or else
			// offTime[i]. For example, an in-range sign-out that was not on time must show the
			// leave_early string.
			String tag = sign.range_type == PB_WaSignRangeType.WA_RANGE_TYPE_OUT ? unbound.getString(R.string.out_of_range)
					: unbound.getString(sign.time_type == PB_WaSignTimeType.WA_TIME_ON ? R.string.sign_on_time : offTime[i]);
			// shown is the failure message, so a failing run prints what the row held. The spacing
			// is checked too: one space between label and time, three spaces before the tag.
			assertTrue(shown, shown.contains("李娜") && shown.contains(unbound.getString(lines[i]) + " " + DateUtils.formatTime(sign.sign_time))
					&& shown.contains("   " + tag) && shown.contains(sign.address));
		}
	}

	@Test
	public void aPullDownOnTheUnboundSignsListsHerSignOnce() throws Exception {
		// The record list must hold one day with her signs; a fresh view for position 0 is built
		// and clicked.
		AttendanceScreensTest.signOnTwoPhones(server.get());
		WorkAttendanceRecordActivity records = open(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn));
		ListView dates = rows(records, 1);
		adapterOf(dates).getView(0, null, dates).findViewById(R.id.date_layout).performClick();
		WorkAttendanceDetailActivity day = open(WorkAttendanceDetailActivity.class, nextStarted(records));
		((ListView) day.findViewById(android.R.id.list)).performItemClick(null, WorkAttendanceDetailActivity.ROW_UNBOUND + 1, 0);
		WorkattendanceNoBoundReasonList unbound = open(WorkattendanceNoBoundReasonList.class, nextStarted(day));
		// Waits for the one row before the pull starts, so the refresh below is a reload and not
		// the first load.
		rows(unbound, 1);
		// a finger drags the list down from its top and lets go: the list is fetched again
		JobTestSupport.visibleTexts(unbound.getWindow().getDecorView());
		// A drag from y 10 down to y 410, in ten 40 px moves 20 ms apart, released at 250 ms. The
		// assertion right after checks that these 400 px from the list's top started a refresh.
		long t = SystemClock.uptimeMillis();
		unbound.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++) {
			unbound.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 10, 10 + 40 * i, 0));
		}
		unbound.pullListView.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 10, 410, 0));
		assertTrue(unbound.pullListView.isPullRefreshing());
		waitFor(() -> !unbound.pullListView.isPullRefreshing());
		// Once the refresh ends the list still holds one sign, so reloading replaced its rows
		// rather than adding them again.
		assertEquals(1, unbound.adapter.getCount());
	}

	@Test
	public void overtimeDayListsWhoWorkedAndOneSignsDetail() throws Exception {
		// Group 2 is an overtime group: the sign response's mode must be WA_EXTRA.
		assertEquals(PB_WaMode.WA_EXTRA, sign(2L, PB_WaType.WA_BEGIN_WORK, LAT, LON).mode);
		WorkAttendanceOverTimeDetailActivity day = open(WorkAttendanceOverTimeDetailActivity.class,
				openFromRecords(2L, R.id.date_layout));
		// The worked count loads later, so it is polled until it reads 1 and the people string;
		// the not-worked count must then read 2.
		final TextView worked = (TextView) day.findViewById(R.id.work_over_time_txt);
		final String one = "1" + day.getString(R.string.people);
		waitFor(() -> one.equals(worked.getText().toString()));
		assertEquals("2" + day.getString(R.string.people),
				((TextView) day.findViewById(R.id.unwork_over_time_txt)).getText().toString());

		day.findViewById(R.id.work_over_time).performClick();
		WorkAttendanceOverTimeDetailSignActivity signed = open(WorkAttendanceOverTimeDetailSignActivity.class,
				nextStarted(day));
		ListView list = rows(signed, 1);
		GetExtraStatDetailRsp row = (GetExtraStatDetailRsp) adapterOf(list).getItem(0);
		assertEquals(10001L, row.pid);
		// The sign-on time is a link to that sign's detail.
		View link = new View(signed);
		// The sign-on time link is followed by calling onSpanClick with a new View tagged 0 and
		// the first row, as a tap on that span would.
		link.setTag(0);
		signed.onSpanClick(link, null, row);
		final WorkAttendanceReasonActivity detail = open(WorkAttendanceReasonActivity.class, nextStarted(signed));
		// the sign's line, on the card of the person who made it, once the detail is loaded
		waitFor(() -> ((TextView) detail.findViewById(R.id.reason_other_time)).length() > 0);
		// Once the time line has text, it must start with the sign-on label. The retry view must
		// stay hidden, since the detail loaded.
		assertTrue(text(detail, R.id.reason_other_time).startsWith(detail.getString(R.string.sign_on_workattendance)));
		assertEquals(View.GONE, detail.findViewById(R.id.try_load).getVisibility());

		// The not-worked count opens its own list, which must show the two people counted above.
		day.findViewById(R.id.unwork_over_time).performClick();
		rows(open(WorkAttendanceUnOverTimeDetailSignActivity.class, nextStarted(day)), 2);
	}

	@Test
	public void detailOfASignTheServerDoesNotHoldOffersARetry() throws Exception {
		// This intent names group 1, person 10001, today and work type 1, a sign that the server
		// does not hold.
		Intent noSign = new Intent().putExtra("serverid", 1L).putExtra("pid", 10001L)
				.putExtra("date", System.currentTimeMillis()).putExtra("worktype", 1);
		final WorkAttendanceReasonActivity detail = Robolectric.buildActivity(WorkAttendanceReasonActivity.class, noSign)
				.setup().get();
		// The failure is seen through its toast. After it, the retry view must be shown and the
		// content hidden.
		waitFor(() -> detail.getString(R.string.data_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.try_load).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.content_layout).getVisibility());
	}

	/**
	 * Runs under Robolectric's native graphics mode, because the test checks row positions and
	 * heights against the window.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monthSummaryOfMyHistoryCountsTheNormalDaysAndTheOutsideSigns() throws Exception {
		// On the phone (and the company's server) it is 07:00 today: signing in here is on time, signing out early.
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// The new zone's offset is the old offset plus 7 h minus the current local time of day, so
		// the clock reads 07:00 now. For example, at 15:00 in a UTC+8 zone: 8 h + 7 h − 15 h = 0,
		// and a zero offset at that moment reads 07:00. floorMod keeps the time of day between 0
		// and 24 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (zone.getOffset(now) + 7 * 3600 * 1000L
				- Math.floorMod(now + zone.getOffset(now), day)), "07:00"));
		// a normal day (its one sign is), then a day with a sign in on time, an early sign out and two outside signs
		sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON);
		// The first sign, made in range at 07:00, makes the normal day. As the test comment says,
		// it then moves a day back, and today takes the next four signs.
		AttendanceHandlers.of(server.get()).backdate(1);
		// With the clock at 07:00, a sign-in at the group's place must be on time.
		assertEquals(PB_WaSignTimeType.WA_TIME_ON, sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON).timeType);
		sign(0L, PB_WaType.WA_END_WORK, LAT, LON);
		// The last two signs, made far away, are the day's two outside signs.
		sign(0L, PB_WaType.WA_BEGIN_WORK, FAR_LAT, FAR_LON);
		sign(0L, PB_WaType.WA_END_WORK, FAR_LAT, FAR_LON);
		// both days inside the month before the last
		AttendanceHandlers.of(server.get()).backdate(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 40);
		// The step back above is the day of the month plus 40. On the 15th that is 55 days: 15
		// reach last month's last day and 40 more go past it, so both signed days land in the
		// month before last. fromMonthHeader then taps that month's header in my history, with its
		// two days.
		Intent month = fromMonthHeader(MyAttendanceHistoryActivity.class, fromAttendancePage(R.id.wa_history_btn), 2);
		MyAttendanceHistorySummaryActivity summary = open(MyAttendanceHistorySummaryActivity.class, month);
		String[] names = summary.getResources().getStringArray(R.array.report_type);
		// Only report_type entries 1 and 2 are expected as rows, in that order.
		List<String> expected = Arrays.asList(names[1], names[2]);
		ListView types = rows(summary, expected.size());
		// As the window (the default one) lays the screen out, each type row is shown in full inside the list.
		View window = summary.getWindow().getDecorView();
		// Polls until no layout is pending, so the positions read next are final.
		waitFor(() -> !window.isLayoutRequested());
		int[] at = new int[2];
		types.getLocationInWindow(at);
		// The list must end inside the window, and each child row must lie within the list's own
		// bounds.
		assertTrue(at[1] + types.getHeight() <= window.getHeight());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < types.getChildCount(); i++) {
			View row = types.getChildAt(i);
			assertTrue(row.isShown() && row.getTop() >= 0 && row.getBottom() <= types.getHeight());
			shown.add(((TextView) row.findViewById(R.id.form_name)).getText().toString());
		}
		assertEquals(expected, shown);
		// The month shown must be the month number, formatted with "M", of the date the header tap
		// passed.
		assertEquals(DateUtils.format(DateUtils.toMillis(month.getLongExtra("date", 0)), "M"), text(summary, R.id.month_txt));
		assertEquals(summary.getString(R.string.normal_day, 1), text(summary, R.id.normal_times));
		assertEquals(summary.getString(R.string.num_time, 0), text(summary, R.id.extra_times));
		// The outside count sits on the last expected row, found past the header views, and must
		// read 2 times.
		TextImageNormalForm outside = (TextImageNormalForm) laidOut(summary,
				types.getChildAt(types.getHeaderViewsCount() + expected.size() - 1).findViewById(R.id.report_num));
		assertEquals(summary.getString(R.string.num_time, 2), outside.getValue());
		// Its tap must pass both outside signs in the wrk_extra_data_list extra.
		outside.performClick();
		Intent list = nextStarted(summary);
		assertEquals(ReportOutSideDetailActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getParcelableArrayListExtra("wrk_extra_data_list").size());
	}

	@Test
	public void myMonthSummaryJudgesMyMissedPointsByTheGroupISignBy() throws Exception {
		// 07:00 on the phones and the server; last month's last day is a day off in 研发部's group (08:45-17:40)
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// The same shift as in the month-summary test, putting the phone's clock at 07:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (zone.getOffset(now) + 7 * 3600 * 1000L
				- Math.floorMod(now + zone.getOffset(now), day)), "07:00"));
		// Day 0 of the current month is, with Calendar's lenient fields, last month's last day.
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 0);
		List<PB_WaDayTimes> weeks = new ArrayList<PB_WaDayTimes>();
		for (int weekday = 0; weekday < 7; weekday++) {
			// Maps Calendar's Sunday 1 … Saturday 7 onto 6, 0 … 5, so Monday is 0. For example, a
			// Friday (6) gives (6 + 5) % 7 = 4. That weekday gets no times, so the group signs
			// 08:45-17:40 on the other six weekdays only.
			if (weekday != (last.get(Calendar.DAY_OF_WEEK) + 5) % 7) {
				weeks.add(new PB_WaDayTimes.Builder().weekday(weekday).times(Arrays.asList("08:45", "17:40")).build());
			}
		}
		JobTestSupport.Wait saved = new JobTestSupport.Wait();
		// Saves the group for department 3 at 科苑路 with these weeks; the result must not be an
		// error.
		AttendanceRecordUtils.saveItem(new PB_WaItemSetReq.Builder().position(new PB_WaPosition.Builder().latitude(LAT)
				.longitude(LON).address("科苑路").build()).group_ids(Arrays.asList(3L)).weeks(weeks).build(), saved);
		assertFalse(saved.get().isError);
		// 张伟 signs in on the day before it and no more; the groups were made that day
		JobTestSupport.openAddressBook("zhangwei@garsadex.example", "Zw@12345");
		sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON);
		// The day of the month plus 1 reaches the day before last month's last day. For example,
		// on the 10th after a 31-day month, 11 days back is the 30th. Both his sign and the
		// groups' creation move that far back.
		int back = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1;
		AttendanceHandlers.of(server.get()).backdate(back);
		AttendanceHandlers.of(server.get()).madeDaysAgo(back);
		// 我的考勤 → last month: one missed point, his sign-out at 17:40
		MyAttendanceHistorySummaryActivity summary = open(MyAttendanceHistorySummaryActivity.class, fromMonthHeader(
				MyAttendanceHistoryActivity.class, fromAttendancePage("zhangwei@garsadex.example", "Zw@12345", R.id.wa_history_btn), 1));
		// One report type row is expected: the missed points (report_type entry 4), counted once.
		// That is his sign-out, since he signed in and the next day is a day off.
		ListView types = rows(summary, 1);
		TextImageNormalForm missed = (TextImageNormalForm) laidOut(summary,
				types.getChildAt(types.getHeaderViewsCount()).findViewById(R.id.report_num));
		assertEquals(summary.getResources().getStringArray(R.array.report_type)[4],
				((TextView) missed.findViewById(R.id.form_name)).getText().toString());
		assertEquals(summary.getString(R.string.num_time, 1), missed.getValue());
		// its row: the day before the day off, at 17:40
		missed.performClick();
		UnSignReportActivity points = open(UnSignReportActivity.class, nextStarted(summary));
		// last moves back one day to the day before last month's last day, at exactly 17:40, the
		// group's sign-out time.
		last.add(Calendar.DAY_OF_MONTH, -1);
		last.set(Calendar.HOUR_OF_DAY, 17);
		last.set(Calendar.MINUTE, 40);
		last.set(Calendar.SECOND, 0);
		last.set(Calendar.MILLISECOND, 0);
		String shown = JobTestSupport.visibleTexts(laidOut(points, rows(points, 1).getChildAt(0)));
		assertTrue(shown, shown.contains(points.getString(R.string.sign_off_workattendance))
				&& shown.contains(DateUtils.formatTime(last.getTimeInMillis())));
	}

	@Test
	public void monthReportListsEveryoneAndOpensAPersonalReport() throws Exception {
		// The admin signs out far away, making one abnormal, outside sign.
		sign(0L, PB_WaType.WA_END_WORK, FAR_LAT, FAR_LON);
		// Moving the sign 31 days back puts it before the current month, so the record list's
		// first month header belongs to that earlier month.
		AttendanceHandlers.of(server.get()).backdate(31);
		Intent opened = fromMonthHeader(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn), 1);
		MonthReportActivity month = open(MonthReportActivity.class, opened);
		// The month report lists three people. The first row must open person 10001's report.
		ListView people = rows(month, 3);
		assertEquals(DateUtils.format(DateUtils.toMillis(opened.getLongExtra("date", 0)), month.getString(R.string.year_month)),
				text(month, R.id.day_time));
		// The row is laid out first so it is on screen; performItemClick takes its adapter
		// position from the view.
		View first = laidOut(month, people.getChildAt(people.getHeaderViewsCount()));
		people.performItemClick(first, people.getPositionForView(first), 0);
		PersonalReportActivity report = open(PersonalReportActivity.class, nextStarted(month));
		assertEquals(10001L, report.getIntent().getLongExtra("pid", 0));
		ListView subs = rows(report, 1);
		// The personal report must count one abnormal sign, and its only sub row is the outside
		// type (report_type entry 2), counted once.
		assertEquals(report.getString(R.string.wa_report_abnormal, 1), text(report, R.id.wa_report_abnormal));
		TextImageNormalForm outside = (TextImageNormalForm) laidOut(report,
				subs.getChildAt(subs.getHeaderViewsCount()).findViewById(R.id.report_num));
		assertEquals(report.getResources().getStringArray(R.array.report_type)[2],
				((TextView) outside.findViewById(R.id.form_name)).getText().toString());
		assertEquals(report.getString(R.string.num_time, 1), outside.getValue());
	}

	@Test
	public void aPersonsMissedSignInsAreHerOwnPoints() throws Exception {
		// 李娜 signs in on last month's day before the last and not out, nothing on its last day; the groups were made then
		JobTestSupport.openAddressBook("lina@garsadex.example", "Lina@2024");
		// 李娜 signs in today; the two moves below shift that sign and the groups' creation to the
		// day before last month's last day, by the same arithmetic as in
		// myMonthSummaryJudgesMyMissedPointsByTheGroupISignBy.
		sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON);
		int back = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1;
		AttendanceHandlers.of(server.get()).backdate(back);
		AttendanceHandlers.of(server.get()).madeDaysAgo(back);
		// 王建国 → 考勤记录 → the month header → 考勤月报 → 李娜 → 上班未签到 (1次)
		MonthReportActivity month = open(MonthReportActivity.class,
				fromMonthHeader(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn), 1));
		ListView people = rows(month, 3);
		// 李娜 is expected in the second person row, and the text check confirms the row is hers.
		View lina = laidOut(month, people.getChildAt(people.getHeaderViewsCount() + 1));
		assertTrue(JobTestSupport.visibleTexts(lina).contains("李娜"));
		people.performItemClick(lina, people.getPositionForView(lina), 0);
		PersonalReportActivity report = open(PersonalReportActivity.class, nextStarted(month));
		ListView subs = rows(report, 1);
		JobTestSupport.visibleTexts(report.getWindow().getDecorView());
		// The missed sign-in entry is found in the first sub row by its report_type entry 3 label,
		// then laid out before its count is read.
		View missed = laidOut(report, ChooserJobsTest.find(subs.getChildAt(subs.getHeaderViewsCount()),
				report.getResources().getStringArray(R.array.report_type)[3]));
		assertTrue(JobTestSupport.visibleTexts(missed).contains(report.getString(R.string.num_time, 1)));
		missed.performClick();
		// titled as the list it is; one row: her sign-in of the last day, at 09:00, at the group's place
		UnSignReportActivity points = open(UnSignReportActivity.class, nextStarted(report));
		assertEquals("上班未签到(1)", text(points, R.id.view_title_center));
		Calendar last = Calendar.getInstance();
		// last becomes last month's last day, and the expected time is its start plus 9 h, 09:00
		// local. On the day before she did sign in, so the only missed sign-in is on this day.
		last.set(Calendar.DAY_OF_MONTH, 0);
		String shown = JobTestSupport.visibleTexts(laidOut(points, rows(points, 1).getChildAt(0)));
		assertTrue(shown, shown.contains(points.getString(R.string.sign_on_workattendance))
				&& shown.contains(DateUtils.formatTime(DateUtils.getDayStartMillis(last) + 9 * 3600 * 1000L))
				&& shown.contains("广东省深圳市南山区科苑路"));
	}

	/** Lays the screen out on a 720 x 1280 window; the view is shown there, not 0 px high, and inside the window. */
	private static View laidOut(Activity screen, View view) {
		// Lays the screen out, then requires the view to be shown, more than 0 px high, and placed
		// in the window between 0 and 1280. A view pushed off-screen or collapsed fails here.
		JobTestSupport.visibleTexts(screen.getWindow().getDecorView());
		int[] at = new int[2];
		view.getLocationInWindow(at);
		assertTrue(view.isShown() && view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= 1280);
		return view;
	}

	static String text(Activity screen, int id) {
		// A TextView's text is read only after laidOut has checked it is actually on screen.
		return ((TextView) laidOut(screen, screen.findViewById(id))).getText().toString();
	}

	@Test
	public void settingsListTheGroupsAndKeepThemLocally() throws Exception {
		WorkAttendanceActivity page = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
		page.findViewById(R.id.wa_setting_btn).performClick();
		Intent open = nextStarted(page);
		// The setting button can start other screens first, so intents are skipped until one
		// targets WorkAttendanceSettingActivity.
		while (open != null && !WorkAttendanceSettingActivity.class.getName().equals(open.getComponent().getClassName())) {
			open = nextStarted(page);
		}
		ActivityController<WorkAttendanceSettingActivity> controller = Robolectric
				.buildActivity(WorkAttendanceSettingActivity.class, open).setup();
		WorkAttendanceSettingActivity setting = controller.get();
		ListView groups = rows(setting, 2);
		// A group is set again: its place, its departments, then how and when to sign.
		groups.performItemClick(null, groups.getHeaderViewsCount(), 0);
		// The first tap on a group asks for its place. The map action is started for a result,
		// which is given back by hand as "longitude,latitude,name".
		Intent map = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(BroadcastActions.ACTION_GARSADEX_MAP, map.getAction());
		shadowOf(setting).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location", LON + "," + LAT + ",科苑路"));
		final CommonChooseActivity departments = Robolectric.buildActivity(CommonChooseActivity.class, nextStarted(setting))
				.setup().get();
		waitFor(() -> JobTestSupport.visibleTexts(departments.getWindow().getDecorView()).contains("研发部"));
		departments.findViewById(R.id.choose_confirm).performClick();
		Intent chosen = nextStarted(departments);
		assertEquals(1, chosen.getIntExtra("has_choose_type", 0));
		// Confirming the departments starts the setting screen again. newIntent delivers that
		// intent to the setting screen already built, instead of building a new one.
		controller.newIntent(chosen);
		groups = rows(setting, 2);
		// With the place and departments chosen, the same tap now opens the times screen.
		groups.performItemClick(null, groups.getHeaderViewsCount(), 0);
		TwiceAttendActivity times = open(TwiceAttendActivity.class, nextStarted(setting));
		assertTrue(JobTestSupport.visibleTexts(times.getWindow().getDecorView()).contains("科苑路"));
		int[] rows = { R.id.wa_twice_once, R.id.wa_twice_calendar, R.id.wa_twice_wifi };
		// Arrays of a generic type can only be created raw, hence the unchecked suppression.
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] { WorkAttendanceCustomTimeActivity.class,
				WorkAttendanceDefineTime.class, WifiScanActivity.class };
		// Each option row must open its own screen, and that screen must not finish straight away.
		for (int i = 0; i < rows.length; i++) {
			times.findViewById(rows[i]).performClick();
			assertFalse(JobTestSupport.open(times, screens[i]).isFinishing());
		}
		final CountDownLatch done = new CountDownLatch(1);
		final List<?>[] kept = new List<?>[1];
		// Reads the groups the phone kept locally; both groups must be there.
		AttendanceRecordUtils.loadLocalItems(0L, 15, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				kept[0] = result.list;
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(2, kept[0].size());
	}

	/** A tap on the view at that point, as a finger lifts there. */
	private static void tap(View view, float x, float y) {
		// Down and up at the same point, 50 ms apart, with no move between them.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * 保存 on the times screen: the group list, read from the server again, shows 研发部 and its one member as its third
	 * row, 总部考勤组 the two others as its first; returns 研发部's group (4) as the server keeps it. The screens taken
	 * before with getNextStartedActivityForResult are still on the started list: only what 保存 starts is read.
	 */
	private PB_WaItemSetReq saveFromTimesScreen(TwiceAttendActivity times) throws Exception {
		// Clearing the started list first means awaitStarted sees only what 保存 starts, not the
		// map, time or Wi-Fi screens that were started for results before.
		shadowOf(times).clearNextStartedActivities();
		times.findViewById(R.id.view_title_right).performClick();
		WorkAttendanceSettingActivity saved = open(WorkAttendanceSettingActivity.class, JobTestSupport.awaitStarted(times));
		ListView list = rows(saved, 3);
		JobTestSupport.visibleTexts(list);
		assertEquals(Arrays.asList("研发部", saved.getString(R.string.wa_member_count, 1)).toString(),
				JobTestSupport.visibleTexts(list.getChildAt(list.getHeaderViewsCount() + 2)));
		assertEquals(Arrays.asList("总部考勤组", saved.getString(R.string.wa_member_count, 2)).toString(),
				JobTestSupport.visibleTexts(list.getChildAt(list.getHeaderViewsCount())));
		// Returns group 4 as the server stored it, so callers can compare its times, days and
		// Wi-Fi.
		return AttendanceHandlers.of(server.get()).rule(4);
	}

	/** 张伟 opens APP → 考勤 and signs the next of the day's points, until the page shows that many points signed. */
	private static WorkAttendanceActivity signNext(MoaFragmentTabActivity tabs, int signed, int count) throws Exception {
		WorkflowHomeTest.startApp(tabs, "考勤");
		WorkAttendanceActivity page = JobTestSupport.open(tabs, WorkAttendanceActivity.class);
		LinearLayout points = (LinearLayout) page.findViewById(R.id.wa_points);
		Button sign = (Button) page.findViewById(R.id.wa_sign_btn);
		// Waits until the button is enabled, the page shows count points and the location line no
		// longer reads sign_locationing, so the sign is made with a resolved position.
		waitFor(() -> sign.isEnabled() && points.getChildCount() == count && !page.getString(R.string.sign_locationing)
				.equals(((TextView) page.findViewById(R.id.wa_location)).getText().toString()));
		sign.performClick();
		// wa_signed_at formatted with an empty argument and trimmed leaves its fixed words, which
		// any signed point's text contains whatever its time.
		String label = page.getString(R.string.wa_signed_at, "").trim();
		// Point signed − 1 (0-based) must carry those words, and the page must still show count
		// points.
		waitFor(() -> points.getChildCount() == count && ((TextView) points.getChildAt(signed - 1)).getText().toString().contains(label));
		return page;
	}

	@Test
	public void aGroupSavedForADepartmentIsListedAndJudgesItsMembersSigns() throws Exception {
		// 12:10 on the phones (and the company's server)
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// The same shift as in the month-summary test, with 12 h 10 min in place of 7 h, so the
		// clock reads 12:10.
		TimeZone.setDefault(new SimpleTimeZone((int) (zone.getOffset(now) + (12 * 60 + 10) * 60000L
				- Math.floorMod(now + zone.getOffset(now), day)), "12:10"));
		JobTestSupport.openAddressBook("zhangwei@garsadex.example", "Zw@12345");
		// A single scanned network, Office with BSSID aa:bb:cc:00:00:01, for the Wi-Fi screen to
		// list.
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(
				Arrays.asList(ShadowScanResult.newInstance("Office", "aa:bb:cc:00:00:01", "[WPA2-PSK]", -50, 2412)));

		// 王建国: APP → 考勤 → 考勤设置 → a group → its place, found on the map by search
		ActivityController<WorkAttendanceSettingActivity> shown = Robolectric.buildActivity(WorkAttendanceSettingActivity.class,
				fromAttendancePage(R.id.wa_setting_btn)).setup();
		WorkAttendanceSettingActivity setting = shown.get();
		ListView groups = rows(setting, 2);
		groups.performItemClick(null, groups.getHeaderViewsCount(), 0);
		Intent place = shadowOf(setting).getNextStartedActivityForResult().intent;
		ActivityController<MapActivity> mapShown = Robolectric.buildActivity(MapActivity.class, new Intent(place));
		// The map is given the setting screen as its calling activity, as if it had been started
		// for that result. Its result is later handed back to the setting screen by hand.
		shadowOf(mapShown.get()).setCallingActivity(setting.getComponentName());
		MapActivity map = mapShown.setup().get();
		assertEquals(map.getString(R.string.workattendance_map_title), text(map, R.id.view_title_center));
		TextView address = (TextView) map.findViewById(R.id.map_address);
		// Waits for the map's own position to resolve before searching.
		waitFor(() -> !map.getString(R.string.sign_locationing).equals(address.getText().toString()));
		map.findViewById(R.id.map_search).performClick();
		Intent search = shadowOf(map).getNextStartedActivityForResult().intent;
		MapSearchActivity searching = Robolectric.buildActivity(MapSearchActivity.class, search).setup().get();
		((EditText) searching.findViewById(R.id.edit_search_input)).setText("南山");
		// Runs the main looper so that the typed search has produced its result list.
		JobTestSupport.idleMain();
		((ListView) searching.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		// The search result goes back to the map, whose address must then read 深圳湾公园.
		shadowOf(map).receiveResult(search, Activity.RESULT_OK, shadowOf(searching).getResultIntent());
		assertEquals("深圳湾公园", address.getText().toString());
		map.findViewById(R.id.map_confirm).performClick();
		shadowOf(setting).receiveResult(place, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		// its department, 研发部
		CommonChooseActivity departments = Robolectric.buildActivity(CommonChooseActivity.class, nextStarted(setting))
				.setup().get();
		waitFor(() -> JobTestSupport.visibleTexts(departments.getWindow().getDecorView()).contains("研发部"));
		ChooserJobsTest.tick(departments, "研发部");
		departments.findViewById(R.id.choose_confirm).performClick();
		// Hands the departments' confirm intent to the setting screen already built.
		shown.newIntent(nextStarted(departments));
		groups = rows(setting, 2);
		groups.performItemClick(null, groups.getHeaderViewsCount(), 0);
		TwiceAttendActivity times = open(TwiceAttendActivity.class, nextStarted(setting));
		// 一天两次, the morning's start moved to 08:30
		times.findViewById(R.id.wa_twice_twice).performClick();
		// 一天两次 opens the custom time screen for a result.
		Intent timing = shadowOf(times).getNextStartedActivityForResult().intent;
		WorkAttendanceCustomTimeActivity custom = Robolectric.buildActivity(WorkAttendanceCustomTimeActivity.class, timing)
				.setup().get();
		((LinearLayout) custom.findViewById(R.id.container)).getChildAt(0).performClick();
		// The first point's menu dialog offers modify_time. Its tap opens a SelectTimeDialog,
		// which becomes the latest dialog and is set to 08:30.
		ChooserJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), custom.getString(R.string.modify_time))
				.performClick();
		SelectTimeDialog clock = (SelectTimeDialog) ShadowDialog.getLatestDialog();
		clock.setTime("08:30");
		clock.findViewById(R.id.txt_ok).performClick();
		// Going back ends the custom time screen with its result, which is then handed to the
		// times screen.
		custom.onBackPressed();
		shadowOf(times).receiveResult(timing, Activity.RESULT_OK, shadowOf(custom).getResultIntent());
		// 特殊日期: a day of next month is made a day off
		times.findViewById(R.id.wa_twice_calendar).performClick();
		Intent dates = shadowOf(times).getNextStartedActivityForResult().intent;
		WorkAttendanceDefineTime calendar = Robolectric.buildActivity(WorkAttendanceDefineTime.class, dates).setup().get();
		View cells = calendar.findViewById(R.id.calendarview);
		JobTestSupport.visibleTexts(calendar.getWindow().getDecorView());
		// The tap coordinates are in dp, multiplied by the screen density, so they land on the
		// same cells at any density.
		float dp = calendar.getResources().getDisplayMetrics().density;
		tap(cells, cells.getWidth() - 1, 22 * dp);
		tap(cells, cells.getWidth() / 2f, (44 + 30 + 44 * 2.5f) * dp);
		// Switching the tapped day off puts it in exclude_date. Its value is read before the
		// result is passed on, for comparison with the saved rule.
		calendar.findViewById(R.id.switch_workday).performClick();
		calendar.onBackPressed();
		long off = shadowOf(calendar).getResultIntent().getLongArrayExtra("exclude_date")[0];
		shadowOf(times).receiveResult(dates, Activity.RESULT_OK, shadowOf(calendar).getResultIntent());
		// the Wi-Fi signed by
		times.findViewById(R.id.wa_twice_wifi).performClick();
		Intent networks = shadowOf(times).getNextStartedActivityForResult().intent;
		WifiScanActivity scan = Robolectric.buildActivity(WifiScanActivity.class, networks).setup().get();
		((ListView) scan.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		// The title's left button leaves the scan screen with the first scanned network picked.
		scan.findViewById(R.id.view_title_left).performClick();
		shadowOf(times).receiveResult(networks, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		// 保存: the list, read from the server again, shows the department's group and its one member
		PB_WaItemSetReq rule = saveFromTimesScreen(times);
		// The saved rule must exclude exactly that day, and its first Wi-Fi must be Office's
		// BSSID.
		assertEquals(Arrays.asList(off), rule.exclude_dates);
		assertEquals("aa:bb:cc:00:00:01", rule.wifis.get(0).bssid);

		// 张伟 signs by it: after its 08:30 (late), at the old place (outside), before its 13:30 (normal)
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("zhangwei@garsadex.example", "Zw@12345");
		// Signs 1 and 3 are made with the location property set to the park's coordinates, and
		// sign 2 without it. The finally block clears the property even when an assertion fails.
		System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "22.517525,113.952797");
		try {
			// A group that signs twice a day has four points a day.
			signNext(tabs, 1, 4);
			System.clearProperty(AMapLocationClient.PROPERTY_LOCATION);
			signNext(tabs, 2, 4);
			System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "22.517525,113.952797");
			WorkAttendanceActivity page = signNext(tabs, 3, 4);
			page.findViewById(R.id.wa_history_btn).performClick();
			MyAttendanceHistoryActivity history = JobTestSupport.open(page, MyAttendanceHistoryActivity.class);
			ListView days = rows(history, 1);
			JobTestSupport.visibleTexts(history.getWindow().getDecorView());
			days.getChildAt(days.getHeaderViewsCount()).findViewById(R.id.date_layout).performClick();
			MyAttendanceHistoryDetailActivity detail = JobTestSupport.open(history, MyAttendanceHistoryDetailActivity.class);
			LinearLayout signs = (LinearLayout) detail.findViewById(R.id.ll_sign_layout);
			waitFor(() -> signs.getChildCount() == 4);
			// His first three signs, in order, must read late, out of range and on time.
			String[] read = { detail.getString(R.string.sign_late), detail.getString(R.string.out_of_range),
					detail.getString(R.string.sgin_right_on) };
			for (int i = 0; i < read.length; i++) {
				String row = JobTestSupport.visibleTexts(signs.getChildAt(i));
				assertTrue(row, row.contains(read[i]));
			}
		} finally {
			System.clearProperty(AMapLocationClient.PROPERTY_LOCATION);
		}
		// 李娜 signs in by 总部考勤组; its day, 王建国 → 考勤记录 → today → 考勤详情, leaves 张伟 out
		JobTestSupport.openAddressBook("lina@garsadex.example", "Lina@2024");
		// 李娜 signs in for 总部考勤组, so today's record holds a day for that group.
		sign(0L, PB_WaType.WA_BEGIN_WORK, LAT, LON);
		WorkAttendanceRecordActivity records = open(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn));
		ListView recordDays = rows(records, 1);
		JobTestSupport.visibleTexts(records.getWindow().getDecorView());
		recordDays.getChildAt(recordDays.getHeaderViewsCount()).findViewById(R.id.date_layout).performClick();
		WorkAttendanceDetailActivity groupDay = open(WorkAttendanceDetailActivity.class, nextStarted(records));
		assertTrue(text(groupDay, R.id.wa_detail_head).startsWith("总部考勤组"));
		View screen = groupDay.getWindow().getDecorView();
		String[] labels = groupDay.getResources().getStringArray(R.array.sign_statue);
		// The 总部考勤组 day must count one person in sign_statue entry 3 and two in entry 7.
		waitFor(() -> JobTestSupport.visibleTexts(screen).contains(labels[3] + "  " + groupDay.getString(R.string.wa_member_count, 1)));
		assertTrue(JobTestSupport.visibleTexts(screen).contains(labels[7] + "  " + groupDay.getString(R.string.wa_member_count, 2)));
		((ListView) groupDay.findViewById(android.R.id.list)).performItemClick(null, 3, 0);
		WorkattendanceReasonList unsigned = open(WorkattendanceReasonList.class, nextStarted(groupDay));
		String names = JobTestSupport.visibleTexts(rows(unsigned, 1));
		// 张伟 now belongs to 研发部's group, so the not-signed-in list of 总部考勤组 must name 王建国 and not
		// him.
		assertTrue(names, names.contains("王建国") && !names.contains("张伟"));
	}

	/** 深圳湾公园, where 研发部's group is saved. */
	static final double PARK_LAT = 22.517525, PARK_LON = 113.952797;

	/** The admin has saved 研发部's group at 深圳湾公园: 09:00-18:00, 10:00-17:00 in a week's time, a day off after it, the Wi-Fi GX-Pipeline-5G. */
	private static void saveDevelopmentGroup() throws Exception {
		// Each weekday 0 to 6 is given 09:00 and 18:00.
		List<PB_WaDayTimes> weeks = new ArrayList<PB_WaDayTimes>();
		for (int weekday = 0; weekday < 7; weekday++) {
			weeks.add(new PB_WaDayTimes.Builder().weekday(weekday).times(Arrays.asList("09:00", "18:00")).build());
		}
		// week is the start of today plus 7 days (604,800,000 ms). The day after it, 86,400,000 ms
		// later, is saved as excluded.
		long week = DateUtils.getDayStartMillis(Calendar.getInstance()) + 7 * 24 * 3600 * 1000L;
		JobTestSupport.Wait saved = new JobTestSupport.Wait();
		AttendanceRecordUtils.saveItem(new PB_WaItemSetReq.Builder().position(new PB_WaPosition.Builder().latitude(PARK_LAT)
				.longitude(PARK_LON).address("深圳湾公园").build()).group_ids(Arrays.asList(3L)).weeks(weeks)
				.special_days(Arrays.asList(new PB_WaDayTimes.Builder().date(week).weekday(0).times(Arrays.asList("10:00", "17:00")).build()))
				.exclude_dates(Arrays.asList(week + 24 * 3600 * 1000L))
				.wifis(Arrays.asList(new PB_WaWifi.Builder().ssid("GX-Pipeline-5G").bssid("aa:bb:cc:00:00:05").build())).build(), saved);
		assertFalse(saved.get().isError);
	}

	/** What the picker's wheels, as its window lays them out, show in their middle, left to right. */
	private static String onWheels(SelectTimeDialog picker) {
		// Lays the picker out so that its wheels have widths.
		JobTestSupport.visibleTexts(picker.getWindow().getDecorView());
		LinearLayout wheels = (LinearLayout) picker.findViewById(R.id.wheel_container);
		String shown = "";
		for (int i = 0; i < wheels.getChildCount(); i++) {
			WheelView wheel = (WheelView) wheels.getChildAt(i);
			// Wheels that are hidden or 0 px wide add nothing. For example, two visible wheels
			// resting on 08 and 00 give "08 00".
			shown += wheel.isShown() && wheel.getWidth() > 0 ? " " + wheel.getViewAdapter().getItemText(wheel.getCurrentItem()) : "";
		}
		return shown.trim();
	}

	@Test
	public void aSavedGroupOpensWithItsSettingsAndItsChangeIsWhatItsMembersSignBy() throws Exception {
		saveDevelopmentGroup();
		// The rule as first saved, kept to check which parts the edit below leaves unchanged.
		PB_WaItemSetReq before = AttendanceHandlers.of(server.get()).rule(4);
		// 王建国: APP → 考勤 → 考勤设置 → 研发部: the map shows its place
		ActivityController<WorkAttendanceSettingActivity> shown = Robolectric.buildActivity(WorkAttendanceSettingActivity.class,
				fromAttendancePage(R.id.wa_setting_btn)).setup();
		WorkAttendanceSettingActivity setting = shown.get();
		// Three groups are listed now; the third row, past the header views, is 研发部's.
		ListView groups = rows(setting, 3);
		groups.performItemClick(null, groups.getHeaderViewsCount() + 2, 0);
		Intent place = shadowOf(setting).getNextStartedActivityForResult().intent;
		ActivityController<MapActivity> mapShown = Robolectric.buildActivity(MapActivity.class, new Intent(place));
		shadowOf(mapShown.get()).setCallingActivity(setting.getComponentName());
		MapActivity map = mapShown.setup().get();
		// The map must open at the saved place.
		waitFor(() -> "深圳湾公园".equals(((TextView) map.findViewById(R.id.map_address)).getText().toString()));
		map.findViewById(R.id.map_confirm).performClick();
		shadowOf(setting).receiveResult(place, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		// its department is ticked
		CommonChooseActivity departments = Robolectric.buildActivity(CommonChooseActivity.class, nextStarted(setting))
				.setup().get();
		// The department list sits inside a PullListView; its refreshable view holds the rows.
		ListView list = ((PullListView) departments.findViewById(R.id.pull)).getRefreshableView();
		waitFor(() -> JobTestSupport.visibleTexts(list).contains("研发部"));
		boolean ticked = false;
		// Looks through the visible rows for one named 研发部 whose check box is checked. Rows
		// without a name view are passed over.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.txt_contact_group);
			ticked |= name != null && "研发部".equals(name.getText().toString())
					&& ((CompoundButton) list.getChildAt(i).findViewById(R.id.check_choose)).isChecked();
		}
		assertTrue(ticked);
		departments.findViewById(R.id.choose_confirm).performClick();
		shown.newIntent(nextStarted(departments));
		// 设置考勤时间 → 研发部: its place and Wi-Fi; the Wi-Fi screen lists it ticked, out of reach as it is
		groups = rows(setting, 3);
		groups.performItemClick(null, groups.getHeaderViewsCount() + 2, 0);
		TwiceAttendActivity times = open(TwiceAttendActivity.class, nextStarted(setting));
		String shownTimes = JobTestSupport.visibleTexts(times.getWindow().getDecorView());
		// The times screen must show the saved place and the wifi_list text naming GX-Pipeline-5G.
		assertTrue(shownTimes, shownTimes.contains("深圳湾公园") && shownTimes.contains(times.getString(R.string.wifi_list, "GX-Pipeline-5G")));
		times.findViewById(R.id.wa_twice_wifi).performClick();
		Intent networks = shadowOf(times).getNextStartedActivityForResult().intent;
		WifiScanActivity scan = Robolectric.buildActivity(WifiScanActivity.class, networks).setup().get();
		// The Wi-Fi screen must list GX-Pipeline-5G, out of reach as the test comment puts it.
		waitFor(() -> JobTestSupport.visibleTexts(scan.getWindow().getDecorView()).contains("GX-Pipeline-5G"));
		scan.findViewById(R.id.view_title_left).performClick();
		shadowOf(times).receiveResult(networks, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
		// 一天一次 opens at its 09:00; 上班 moved to 08:40
		times.findViewById(R.id.wa_twice_once).performClick();
		Intent timing = shadowOf(times).getNextStartedActivityForResult().intent;
		WorkAttendanceCustomTimeActivity custom = Robolectric.buildActivity(WorkAttendanceCustomTimeActivity.class, timing)
				.setup().get();
		LinearLayout points = (LinearLayout) custom.findViewById(R.id.container);
		// The one-a-day screen opens with the first point at 09:00.
		assertTrue(JobTestSupport.visibleTexts(points.getChildAt(0)).contains("09:00"));
		// 下班 at 08:00, before 上班: refused, and it says so; the picker stays open on 08 00, then takes 17:30 and closes
		points.getChildAt(1).performClick();
		SelectTimeDialog early = (SelectTimeDialog) ShadowDialog.getLatestDialog();
		early.setTime("08:00");
		early.findViewById(R.id.txt_ok).performClick();
		// The 08:00 sign-out is refused with a toast in its own view. The point keeps 18:00, the
		// picker stays open, and its wheels still show "08 00".
		assertEquals("下班时间须晚于上班时间", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertTrue(JobTestSupport.visibleTexts(points.getChildAt(1)).contains("18:00"));
		assertTrue(early.isShowing());
		assertEquals("08 00", onWheels(early));
		// 17:30 comes after the 09:00 start, so it is accepted and the picker closes.
		early.setTime("17:30");
		early.findViewById(R.id.txt_ok).performClick();
		assertFalse(early.isShowing());
		assertTrue(JobTestSupport.visibleTexts(points.getChildAt(1)).contains("17:30"));
		// The sign-in point then moves to 08:40.
		points.getChildAt(0).performClick();
		SelectTimeDialog clock = (SelectTimeDialog) ShadowDialog.getLatestDialog();
		clock.setTime("08:40");
		clock.findViewById(R.id.txt_ok).performClick();
		custom.onBackPressed();
		shadowOf(times).receiveResult(timing, Activity.RESULT_OK, shadowOf(custom).getResultIntent());
		// 保存 changes the group: still 研发部 1人, the rest of it kept
		PB_WaItemSetReq rule = saveFromTimesScreen(times);
		// Only the weekly times change. The special days and Wi-Fi lists are compared with the
		// rule saved earlier by their string forms, the excluded dates by equality, and the
		// departments must still be just 3.
		assertEquals(Arrays.asList("08:40", "17:30"), rule.weeks.get(0).times);
		assertEquals(before.special_days.toString(), rule.special_days.toString());
		assertEquals(before.exclude_dates, rule.exclude_dates);
		assertEquals(before.wifis.toString(), rule.wifis.toString());
		assertEquals(Arrays.asList(3L), rule.group_ids);

		// 张伟's sign page reads the new time
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("zhangwei@garsadex.example", "Zw@12345");
		WorkflowHomeTest.startApp(tabs, "考勤");
		WorkAttendanceActivity page = JobTestSupport.open(tabs, WorkAttendanceActivity.class);
		LinearLayout day = (LinearLayout) page.findViewById(R.id.wa_points);
		// 张伟's sign page must show two points, the first at 08:40.
		waitFor(() -> day.getChildCount() == 2 && JobTestSupport.visibleTexts(day.getChildAt(0)).contains("08:40"));
	}

	/** The phone joins that Wi-Fi (as Android reports the connection), or leaves it for none. */
	private static void connectWifi(String ssid, String bssid) {
		// SSID and BSSID are set only for a non-null ssid, so connectWifi(null, null) reports a
		// connection that names no network.
		android.net.wifi.WifiInfo connection = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(connection).setSSID(ssid);
			shadowOf(connection).setBSSID(bssid);
		}
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
	}

	@Test
	public void aMemberOnTheGroupsWifiSignsInRangeAndOffItIsToldHeIsNotOnIt() throws Exception {
		saveDevelopmentGroup();
		// 张伟 at 科苑路, far from 深圳湾公园, on GX-Pipeline-5G: in range
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("zhangwei@garsadex.example", "Zw@12345");
		// He is on GX-Pipeline-5G with its BSSID, far from the park.
		connectWifi("GX-Pipeline-5G", "aa:bb:cc:00:00:05");
		WorkAttendanceActivity page = signNext(tabs, 1, 2);
		String signed = JobTestSupport.visibleTexts(((LinearLayout) page.findViewById(R.id.wa_points)).getChildAt(0));
		// Signing on the group's Wi-Fi counts as in range, so the first point must not read out of
		// range.
		assertFalse(signed, signed.contains(page.getString(R.string.out_of_range)));
		// off it, outside: the outside sign's screen says so and names the group's Wi-Fi
		connectWifi(null, null);
		// Off the Wi-Fi the second sign is outside, which opens the outside sign's screen.
		page = signNext(tabs, 2, 2);
		WorkattendanceOutsideWriteResult outside = Robolectric.buildActivity(WorkattendanceOutsideWriteResult.class,
				AttendanceScreensTest.awaitOpened(page, WorkattendanceOutsideWriteResult.class)).setup().get();
		// That screen must give the Wi-Fi hint and name the group's Wi-Fi.
		assertEquals(outside.getString(R.string.wifi_outside_hint), text(outside, R.id.allow_hint));
		assertEquals(outside.getString(R.string.wifi_list, "GX-Pipeline-5G"), text(outside, R.id.textViewHeadline));
	}

	@Test
	public void aDepartmentAlreadyInASavedGroupIsRefused() throws Exception {
		JobTestSupport.Wait first = new JobTestSupport.Wait();
		// The first group saves department 3 with a place only and must succeed.
		AttendanceRecordUtils.saveItem(new PB_WaItemSetReq.Builder().position(new PB_WaPosition.Builder().latitude(LAT)
				.longitude(LON).address("科苑路").build()).group_ids(Arrays.asList(3L)).build(), first);
		assertFalse(first.get().isError);
		// 研发部 picked again for another group
		Group department = new Group();
		department.serverId = 3L;
		// A Group with server id 3 in the chosen groups is the department the times screen saves
		// for.
		MoaApplication.getInstance().getChosenGroups().add(department);
		TwiceAttendActivity times = Robolectric.buildActivity(TwiceAttendActivity.class,
				new Intent().putExtra("location", FAR_LON + "," + FAR_LAT + ",陆家嘴")).setup().get();
		// 保存 with a department that already has a group must be refused.
		times.findViewById(R.id.view_title_right).performClick();
		// the centre toast shows its text in its own view
		waitFor(() -> ShadowToast.getLatestToast() != null && times.getString(R.string.err_workattendance_dept_selected)
				.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
		assertFalse(times.isFinishing());
		JobTestSupport.Wait listed = new JobTestSupport.Wait();
		AttendanceRecordUtils.syncItems(0L, 15, SyncMode.SYNC_MANAGER, listed);
		// The manager sync must list 3 groups, so the refused save added nothing.
		assertEquals(3, listed.get().list.size());
	}

	@Test
	public void deletedGroupIsRestored() throws Exception {
		WorkAttendanceDeleteListActivity deleted = Robolectric.buildActivity(WorkAttendanceDeleteListActivity.class)
				.setup().get();
		ListView groups = rows(deleted, 1);
		// A long press on the one deleted group opens the restore screen for a result.
		deleted.onItemLongClick(groups, null, 0, 0);
		final RestoreWorkAttendanceActivity restore = open(RestoreWorkAttendanceActivity.class,
				shadowOf(deleted).getNextStartedActivityForResult().intent);
		// The restore button must finish the screen with RESULT_OK.
		restore.findViewById(R.id.public_btn).performClick();
		waitFor(() -> restore.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
		// The list opened again is empty.
		final WorkAttendanceDeleteListActivity after = Robolectric.buildActivity(WorkAttendanceDeleteListActivity.class)
				.setup().get();
		final TextView empty = (TextView) after.findViewById(R.id.wa_deleted_empty);
		// The empty-list text is filled in after loading, so it is polled for before being
		// compared.
		waitFor(() -> empty.getText().length() > 0);
		assertEquals(after.getString(R.string.no_workattendance_date), empty.getText().toString());
	}

	@Test
	public void aLateSignsPlaceOpensTheMapAtWhereTheColleagueSigned() throws Exception {
		// 10:01 on the phones and the server: 李娜 signs in late at 科技园 on APP → 考勤
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// The same shift as in the month-summary test, with 10 h 1 min in place of 7 h, so the
		// clock reads 10:01.
		TimeZone.setDefault(new SimpleTimeZone((int) (zone.getOffset(now) + (10 * 60 + 1) * 60000L
				- Math.floorMod(now + zone.getOffset(now), day)), "10:01"));
		// At 10:01, 李娜's sign-in on the page is late.
		AttendanceScreensTest.signOnThePage(1);
		// 王建国, his phone at 陆家嘴: 考勤记录 → today → 上班迟到 → her place
		System.setProperty(AMapLocationClient.PROPERTY_LOCATION, "31.239703,121.499718");
		// The admin's phone reports 陆家嘴 while he looks. The finally block clears the property even
		// when an assertion fails.
		try {
			WorkAttendanceRecordActivity records = open(WorkAttendanceRecordActivity.class, fromAttendancePage(R.id.wa_record_btn));
			ListView days = rows(records, 1);
			JobTestSupport.visibleTexts(records.getWindow().getDecorView());
			days.getChildAt(days.getHeaderViewsCount()).findViewById(R.id.date_layout).performClick();
			WorkAttendanceDetailActivity groupDay = open(WorkAttendanceDetailActivity.class, nextStarted(records));
			// The day must count one person in sign_statue entry 1, the late row.
			String late = groupDay.getResources().getStringArray(R.array.sign_statue)[1] + "  " + groupDay.getString(R.string.wa_member_count, 1);
			waitFor(() -> JobTestSupport.visibleTexts(groupDay.getWindow().getDecorView()).contains(late));
			((ListView) groupDay.findViewById(android.R.id.list)).performItemClick(null, 1, 0);
			WorkattendanceReasonList list = open(WorkattendanceReasonList.class, nextStarted(groupDay));
			ListView signs = rows(list, 1);
			// The location line of her row is tapped only after laidOut has checked it is on
			// screen.
			laidOut(list, signs.getChildAt(signs.getHeaderViewsCount()).findViewById(R.id.tv_location)).performClick();
			awaitSignMap(list);
		} finally {
			System.clearProperty(AMapLocationClient.PROPERTY_LOCATION);
		}
	}

	/** The map the screen opened: 考勤地点, the sign's address (科技园) under the title, its marker at the sign's point. */
	private static void awaitSignMap(Activity screen) throws Exception {
		// The map is built from the intent the list's tap started.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(screen)).setup().get();
		com.amap.api.maps.AMap shown = ((com.amap.api.maps.MapView) map.findViewById(R.id.map_view)).getMap();
		// Polls until one of the map's markers sits exactly at LAT and LON, compared with ==, and
		// the address reads the full 科技园 address.
		waitFor(() -> {
			boolean marked = false;
			for (com.amap.api.maps.model.Marker marker : shown.getMapScreenMarkers()) {
				marked |= marker.getPosition().latitude == LAT && marker.getPosition().longitude == LON;
			}
			return marked && "广东省深圳市南山区科苑路科技园".equals(text(map, R.id.map_address));
		});
		// The title must be the attendance map's title.
		assertEquals(map.getString(R.string.workattendance_map_title), text(map, R.id.view_title_center));
	}
}
