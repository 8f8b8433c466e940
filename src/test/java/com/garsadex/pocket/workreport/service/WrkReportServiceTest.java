/*
 * Exercises the static helpers of WrkReportService against fixed wall-clock times. periodStart
 * maps a time to the start of its day, week or month. groupByPeriod buckets CcReport entries by
 * period, counts distinct senders, marks a period unread if any entry is unread, and pages by a
 * cursor and a limit. submitDays turns submit times into day starts. Other tests check that
 * ReportDates applies a stored server time offset, and that WrkReportDbHelper updates a stored
 * report in place.
 */
package com.garsadex.pocket.workreport.service;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;
import com.garsadex.pocket.workreport.vo.ReportCountVo;
import com.garsadex.pocket.workreport.wedgit.ReportDates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules the report statistics rest on: which day, week (Monday based) or month a time falls
 * in, how CC'd reports are grouped per period for the "reports to me" list, and how submit times
 * become the days of the personal calendar; plus the local store a failed send is written to.
 */
@RunWith(RobolectricTestRunner.class)
public class WrkReportServiceTest {

	/**
	 * Default zone from before each test, put back in tearDown so later tests in the same JVM do
	 * not inherit the pinned zone.
	 */
	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		// Pinned to the same zone t() parses in, so the expected midnights do not depend on the
		// machine running the tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	/**
	 * Parses a minute-precision time in Asia/Shanghai into epoch millis; a malformed string throws
	 * and fails the calling test.
	 */
	private static long t(String s) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		f.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		return f.parse(s).getTime();
	}

	/**
	 * Builds a CcReport with only the three fields the grouping tests vary.
	 */
	private static WrkReportService.CcReport cc(long sender, long date, boolean read) {
		WrkReportService.CcReport r = new WrkReportService.CcReport();
		r.senderSid = sender;
		r.reportDate = date;
		r.read = read;
		return r;
	}

	@Test
	public void periodStartByDayWeekAndMonth() throws Exception {
		// 2026-12-13 is a Sunday: its week starts on Monday the 7th
		assertEquals(t("2026-12-13 00:00"), WrkReportService.periodStart(ReportType.DAILY, t("2026-12-13 23:59")));
		assertEquals(t("2026-12-07 00:00"), WrkReportService.periodStart(ReportType.WEEKLY, t("2026-12-13 23:59")));
		// A Monday is the start of its own week: 08:00 on the 14th maps to 00:00 the same day.
		assertEquals(t("2026-12-14 00:00"), WrkReportService.periodStart(ReportType.WEEKLY, t("2026-12-14 08:00")));
		// a week crossing the year starts in the old year
		assertEquals(t("2026-12-28 00:00"), WrkReportService.periodStart(ReportType.WEEKLY, t("2027-01-01 10:00")));
		// 2026-02-28 18:30 goes back to midnight on the 1st.
		assertEquals(t("2026-02-01 00:00"), WrkReportService.periodStart(ReportType.MONTHLY, t("2026-02-28 18:30")));
	}

	@Test
	public void currentPeriodFollowsServerTimeOffset() throws Exception {
		// Three days in millis, 259,200,000, so the shifted now falls on a different day than the
		// device clock.
		long offset = 3L * 24 * 60 * 60 * 1000;
		MoaApplication.getInstance().getPreferences().saveLong("server_time_tick_range", offset);
		try {
			long now = System.currentTimeMillis() + offset;
			for (ReportType type : ReportType.values()) {
				assertEquals(type.name(), WrkReportService.periodStart(type, now), ReportDates.periodStartMillis(type));
			}
		} finally {
			// Reset in finally so a failed assert cannot leave the offset set for later tests.
			MoaApplication.getInstance().getPreferences().saveLong("server_time_tick_range", 0L);
		}
		// A null type yields 0 rather than throwing.
		assertEquals(0L, ReportDates.periodStartMillis(null));
	}

	@Test
	public void ccReportsGroupedPerPeriodNewestFirst() throws Exception {
		List<WrkReportService.CcReport> reports = Arrays.asList(
				cc(1, t("2026-12-14 09:00"), true),
				cc(2, t("2026-12-15 18:00"), false),
				cc(1, t("2026-12-16 09:00"), true),   // same person twice in one week
				cc(3, t("2026-12-08 09:00"), true));
		// With cursor 0 and limit 15 every period is returned. The week of Dec 14 has senders 1, 2
		// and 1, giving two people, and sender 2's unread report makes the week UNREAD. The week
		// of Dec 7 holds only sender 3, who has read it.
		List<ReportCountVo> weeks = WrkReportService.groupByPeriod(reports, ReportType.WEEKLY, 0, 15);
		assertEquals(2, weeks.size());
		assertEquals(t("2026-12-14 00:00"), weeks.get(0).time);
		assertEquals(2, weeks.get(0).peopleCount);
		assertEquals(ReportCountVo.ReadStatus.UNREAD, weeks.get(0).readStatus);
		assertEquals(t("2026-12-07 00:00"), weeks.get(1).time);
		assertEquals(1, weeks.get(1).peopleCount);
		assertEquals(ReportCountVo.ReadStatus.READ, weeks.get(1).readStatus);

		// Four reports on four different days give four rows, newest day first.
		List<ReportCountVo> days = WrkReportService.groupByPeriod(reports, ReportType.DAILY, 0, 15);
		assertEquals(4, days.size());
		assertEquals(t("2026-12-16 00:00"), days.get(0).time);
	}

	@Test
	public void ccReportPagingUsesCursorAndLimit() throws Exception {
		List<WrkReportService.CcReport> reports = new ArrayList<WrkReportService.CcReport>();
		// One unread report per day, Dec 1 to 9 at 10:00; the string building relies on d staying
		// one digit.
		for (int d = 1; d <= 9; d++) {
			reports.add(cc(d, t("2026-12-0" + d + " 10:00"), false));
		}
		// the next page holds only days before the last shown one, at most pageCount of them
		List<ReportCountVo> page = WrkReportService.groupByPeriod(reports, ReportType.DAILY, t("2026-12-06 00:00"), 3);
		// The Dec 6 cursor leaves Dec 1 to 5, and limit 3 keeps Dec 5, 4 and 3.
		assertEquals(3, page.size());
		assertEquals(t("2026-12-05 00:00"), page.get(0).time);
		assertEquals(t("2026-12-03 00:00"), page.get(2).time);
		// A null list gives an empty result, not null.
		assertEquals(0, WrkReportService.groupByPeriod(null, ReportType.MONTHLY, 0, 3).size());
	}

	@Test
	public void submitTimesBecomeSortedDistinctDays() throws Exception {
		ArrayList<Long> days = WrkReportService.submitDays(Arrays.asList(
				t("2026-12-03 18:00"), t("2026-12-01 08:00"), t("2026-12-03 09:00"), null, 0L));
		// The two Dec 3 times collapse into one day, the null and 0 entries are dropped, and days
		// come out ascending.
		assertEquals(Arrays.asList(t("2026-12-01 00:00"), t("2026-12-03 00:00")), days);
	}

	@Test
	public void failedSendIsWrittenOverTheStoredReport() throws Exception {
		// Empties the table so countOf below sees only rows written here.
		DaoProvider.getDao(WrkReport.class).deleteBuilder().delete();
		WrkReport r = new WrkReport();
		r.reportType = ReportType.WEEKLY;
		r.content = "本周完成两项";
		int id = WrkReportDbHelper.getInstance().insert(r);

		WrkReport failed = new WrkReport();
		failed.reportType = ReportType.WEEKLY;
		failed.content = r.content;
		failed.sendStatus = SendStatus.FAILURE;
		// A new object written under the existing id affects one row. countOf staying at 1 shows
		// it replaced the stored report instead of adding one.
		assertEquals(1, WrkReportDbHelper.getInstance().update(failed, id));

		assertEquals(1, DaoProvider.getDao(WrkReport.class).countOf());
		assertEquals(SendStatus.FAILURE, WrkReportDbHelper.getInstance().queryById(id).sendStatus);
	}
}
