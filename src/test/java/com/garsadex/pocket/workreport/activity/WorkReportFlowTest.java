package com.garsadex.pocket.workreport.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.ReportCountVo;
import com.garsadex.pocket.workreport.wedgit.MyFormDataView;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.uin.common.FreePullListView;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.notify.activity.NotifyJobsTest;
import com.garsadex.pocket.roster.activity.chooser.ChooserJobsTest;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.common.business.template.CustomMultiFromTypeActivity;
import com.garsadex.pocket.workflow.activity.WorkflowHomeTest;
import com.garsadex.pocket.workflow.activity.apply.builtin.CreateOutattendResultApplyActivity;
import com.garsadex.pocket.workflow.common.TaskType;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Work reports from the start: the app centre's "my reports" list, write a daily and a weekly
 * report (an empty one is refused), and see them listed.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkReportFlowTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Keeps the workflow tasks pushed during a test, so the permission test can agree to the
	 * application it files.
	 */
	@Rule
	public final WorkflowHomeTest.PushedTasks tasks = new WorkflowHomeTest.PushedTasks();

	private static MoaFragmentTabActivity logIn() throws Exception {
		return logIn("admin@garsadex.example", "Admin@123");
	}

	private static MoaFragmentTabActivity logIn(String account, String password) throws Exception {
		// Each login builds a new tab screen for that account, with its contacts loaded.
		return JobTestSupport.openTabsWithContacts(account, password);
	}

	/**
	 * Each row is read through String.valueOf of its adapter item, so the checks depend on the
	 * items' toString holding the report text.
	 */
	private static List<String> rows(Activity list) {
		ListAdapter adapter = ((ListView) list.findViewById(R.id.lv_reports)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(String.valueOf(adapter.getItem(i)));
		}
		return rows;
	}

	/** The report list the intent opens, once it holds one report: that row. */
	private static String onlyRow(Intent open, Class<? extends Activity> cls) throws Exception {
		assertEquals(cls.getName(), open.getComponent().getClassName());
		// The row count is polled, because the list loads in the background.
		final Activity list = Robolectric.buildActivity(cls, open).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == 1;
			}
		});
		return rows(list).get(0);
	}

	/**
	 * Returns null when no toast was shown. A toast whose view is a TextView is read from that
	 * view. Otherwise Robolectric's recorded toast text is used.
	 */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		return t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Builds the create screen from the intent, types the content and taps send. It returns the
	 * screen so the caller can check the toast or wait for it to finish.
	 */
	private static CreateWorkReportActivity write(Intent open, String content) {
		CreateWorkReportActivity create = Robolectric.buildActivity(CreateWorkReportActivity.class, open).setup().get();
		((EditText) create.findViewById(R.id.et_report_content)).setText(content);
		create.findViewById(R.id.view_title_right).performClick();
		return create;
	}

	private static void sent(final CreateWorkReportActivity create) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Finishing is how the create screen shows that the report was sent.
				return create.isFinishing();
			}
		});
	}

	@Test
	public void writeReportsAndSeeThemInMyList() throws Exception {
		MoaFragmentTabActivity tabs = logIn();
		ActivityController<WrkReportMainListActivity> controller = NotifyJobsTest.openApp(tabs, "工作汇报", WrkReportMainListActivity.class);
		final WrkReportMainListActivity list = controller.get();

		list.findViewById(R.id.view_title_right).performClick();
		Intent daily = shadowOf(list).getNextStartedActivity();
		assertEquals(CreateWorkReportActivity.class.getName(), daily.getComponent().getClassName());

		// Spaces only count as empty content: the screen shows the required-content toast and
		// stays open.
		CreateWorkReportActivity empty = write(daily, "   ");
		JobTestSupport.idleMain();
		assertEquals(empty.getString(R.string.wrk_report_content_required), toast());
		assertTrue(!empty.isFinishing());

		// The same daily intent builds a second create screen for the real report.
		sent(write(daily, "完成了接口联调"));
		list.findViewById(R.id.tinf_write_weekly).performClick();
		sent(write(shadowOf(list).getNextStartedActivity(), "本周上线两个功能"));

		// Takes the list through stop and restart, as on returning from the create screens. The
		// wait then polls until both new reports are listed.
		controller.pause().stop().restart().start().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == 2;
			}
		});
		String all = rows(list).toString();
		assertTrue(all, all.contains("完成了接口联调") && all.contains("本周上线两个功能"));
		// The weekly report's row carries the weekly label.
		assertTrue(all, all.contains(list.getString(R.string.weekly_report)));
	}

	@Test
	public void reportsCopiedToMeAreCountedPerPeriodAndOpen() throws Exception {
		final QueryReportCountActivity count = openCount(linaReportsThenAdmin(WrkReport.ReportType.DAILY, "拜访了三家客户"));
		ListView lv = ((FreePullListView) count.findViewById(R.id.listview)).getRefreshableView();
		// The count list's rows are ReportCountVo items, and firstCount skips any other item
		// before them.
		int at = firstCount(lv);
		ReportCountVo today = (ReportCountVo) lv.getAdapter().getItem(at);
		assertEquals(1, today.peopleCount);
		// The row's time is the start of today's daily period, with the one writer counted.
		assertEquals(WrkReportService.periodStart(WrkReport.ReportType.DAILY, System.currentTimeMillis()), today.time);

		// The row view comes from the adapter, because the click handler is given it.
		lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, 0);
		Intent check = shadowOf(count).getNextStartedActivity();
		String row = onlyRow(check, WrkReportCheckActivity.class);
		assertTrue(row, row.contains("拜访了三家客户") && row.contains("李娜"));

		// that day's statistics open from the check screen, and their rows are drawn
		Activity day = Robolectric.buildActivity(WrkReportCheckActivity.class, check).setup().get();
		day.findViewById(R.id.view_title_right).performClick();
		final DailyReportPerDayStatActivity perDay = awaitPerDay(JobTestSupport.open(day, DailyReportPerDayStatActivity.class));
		JobTestSupport.visibleTexts(perDay.getWindow().getDecorView());
		// A positive height shows the statistics list was laid out with its rows.
		assertTrue(perDay.listView.getHeight() > 0);
	}

	/** The position of the list's first period row, once it is loaded. */
	private static int firstCount(final ListView lv) throws Exception {
		// A one-element array lets the anonymous callable hand the found position out. An
		// anonymous class can only read final locals.
		final int[] at = { -1 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < lv.getAdapter().getCount(); i++) {
					if (lv.getAdapter().getItem(i) instanceof ReportCountVo) {
						at[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return at[0];
	}

	/** My reports, as the APP tab's 工作汇报 opens them. */
	private static WrkReportMainListActivity openList(MoaFragmentTabActivity tabs) throws Exception {
		return NotifyJobsTest.openApp(tabs, "工作汇报", WrkReportMainListActivity.class).get();
	}

	/** The admin's report list, its row of reports copied to me (the admin may see everyone's). */
	private static QueryReportCountActivity openCount(MoaFragmentTabActivity tabs) throws Exception {
		WrkReportMainListActivity list = openList(tabs);
		list.findViewById(R.id.tinf_report_scan).performClick();
		// The count screen is started in the background, so awaitStarted waits for the intent.
		Intent open = JobTestSupport.awaitStarted(list);
		assertEquals(QueryReportCountActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(QueryReportCountActivity.class, open).setup().get();
	}

	@Test
	public void anApprovedApplicationLetsHerSeeTheReportsOfOthers() throws Exception {
		// 李娜 may view no one's: the hint offers to apply, and the admin agrees
		WrkReportMainListActivity list = openList(logIn("lina@garsadex.example", "Lina@2024"));
		// Without the right to view others' reports, the scan row shows a hint offering to apply.
		// applyFromHint files the application, and the assertion pins the form's fields as sent.
		list.findViewById(R.id.tinf_report_scan).performClick();
		assertEquals("申请权限[权限类型, 工作汇报查看权限, 审批人, 负责人审批, ]",
				WorkflowHomeTest.applyFromHint(list, CreateOutattendResultApplyActivity.class, "汇总部门周报"));
		WorkflowHomeTest.agree(tasks, WorkflowHomeTest.home("admin@garsadex.example", "Admin@123", TaskType.todo), "李娜的开通权限");
		// After the admin agrees, the same row opens the count screen for a fresh login.
		list = openList(logIn("lina@garsadex.example", "Lina@2024"));
		list.findViewById(R.id.tinf_report_scan).performClick();
		assertEquals(QueryReportCountActivity.class.getName(), JobTestSupport.awaitStarted(list).getComponent().getClassName());
	}

	private static DailyReportMonthlyStatActivity openMonthly(Activity from, long month) throws Exception {
		IntentLauncher.WorkReportNavigator.openDailyMonthlyStat(from, month);
		final DailyReportMonthlyStatActivity monthly = Robolectric.buildActivity(DailyReportMonthlyStatActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three items: one per person in the company, as the per-day statistics count 1
				// submitter and 2 others.
				return monthly.getItems().size() == 3;
			}
		});
		return monthly;
	}

	private static DailyReportPerDayStatActivity openPerDay(Activity from, long day) throws Exception {
		IntentLauncher.WorkReportNavigator.openDailyPerDayStat(from, day, day);
		return awaitPerDay(Robolectric.buildActivity(DailyReportPerDayStatActivity.class,
				shadowOf(from).getNextStartedActivity()).setup().get());
	}

	private static DailyReportPerDayStatActivity awaitPerDay(final DailyReportPerDayStatActivity perDay) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The per-day statistics are polled until the same three items have loaded.
				return perDay.getItems().size() == 3;
			}
		});
		return perDay;
	}

	@Test
	public void statisticsCountWhoReported() throws Exception {
		MoaFragmentTabActivity tabs = linaReportsThenAdmin(WrkReport.ReportType.DAILY, "整理了报价单");
		// Start of today, and from it the start of the month holding today.
		long today = WrkReportService.periodStart(WrkReport.ReportType.DAILY, System.currentTimeMillis());
		long month = WrkReportService.periodStart(WrkReport.ReportType.MONTHLY, today);
		final DailyReportMonthlyStatActivity monthly = openMonthly(tabs, month);
		int days = 0;
		for (com.garsadex.pocket.workreport.vo.StaffReportStat st : monthly.getItems()) {
			days += st.submitDays.size();
			// Only the staff row with contactSid 10002, the writer, has a submitted day. Each
			// other row has none, so the total is 1.
			assertEquals(st.contactSid == 10002L ? 1 : 0, st.submitDays.size());
		}
		assertEquals(1, days);

		final DailyReportPerDayStatActivity perDay = openPerDay(tabs, today);
		int submitted = 0;
		int unsubmitted = 0;
		for (Object o : perDay.getItems()) {
			com.garsadex.pocket.workreport.vo.WrkGroupStat g = (com.garsadex.pocket.workreport.vo.WrkGroupStat) o;
			submitted += g.submitCount;
			unsubmitted += g.unsubmitCount;
		}
		assertEquals(1, submitted);
		// The per-day groups add up to the same three people: one submitted and two not.
		assertEquals(2, unsubmitted);
	}

	/**
	 * Depth-first search for a TextView whose text equals the given text. It stops only when
	 * performClick returns true, which happens only when a click listener ran. A matching view
	 * without a listener lets the search go on.
	 */
	private static boolean tap(android.view.View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (tap(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 抄送给我的报告 → today's row → its only report's detail. */
	private static WrkReportDetailsActivity openTodays(MoaFragmentTabActivity tabs) throws Exception {
		QueryReportCountActivity count = openCount(tabs);
		ListView days = ((FreePullListView) count.findViewById(R.id.listview)).getRefreshableView();
		// The first period row is today's, the only day with a report.
		int today = firstCount(days);
		days.performItemClick(days.getAdapter().getView(today, null, days), today, 0);
		final WrkReportCheckActivity check = JobTestSupport.open(count, WrkReportCheckActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(check).size() == 1;
			}
		});
		((ListView) check.findViewById(R.id.lv_reports)).performItemClick(null, 0, 0);
		return JobTestSupport.open(check, WrkReportDetailsActivity.class);
	}

	@Test
	public void reportsFromOnePersonListAndOpen() throws Exception {
		// today's report, its writer, and all she sent me
		final WrkReportDetailsActivity report = openTodays(linaReportsThenAdmin(WrkReport.ReportType.DAILY, "今日回款两笔",
				WrkReport.ReportType.MONTHLY, "本月签约五家"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "李娜".equals(((TextView) report.findViewById(R.id.tv_report_sender)).getText().toString());
			}
		});
		report.findViewById(R.id.tv_report_sender).performClick();
		final WrkreportRecvedActivity recved = JobTestSupport.open(report, WrkreportRecvedActivity.class);
		// the user taps the "all" tab
		tap(recved.getWindow().getDecorView(), recved.getString(R.string.all_of));
		final ListView[] lv = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The all tab's fragment is found by tag. It stays null until the tab is shown,
				// and its list is polled until both reports load.
				android.support.v4.app.Fragment all = recved.getSupportFragmentManager().findFragmentByTag("WrkreportRecvedAllFragment");
				lv[0] = all == null ? null : (ListView) all.getView();
				return lv[0] != null && lv[0].getAdapter().getCount() == 2;
			}
		});
		// The two items are joined so the check holds in either order. at then picks whichever row
		// holds the daily report.
		String first = String.valueOf(lv[0].getAdapter().getItem(0)) + String.valueOf(lv[0].getAdapter().getItem(1));
		assertTrue(first, first.contains("今日回款两笔") && first.contains("本月签约五家"));

		int at = String.valueOf(lv[0].getAdapter().getItem(0)).contains("今日回款两笔") ? 0 : 1;
		lv[0].performItemClick(null, at, 0);
		Intent open = shadowOf(recved).getNextStartedActivity();
		assertEquals(WrkReportDetailsActivity.class.getName(), open.getComponent().getClassName());
		final WrkReportDetailsActivity details = Robolectric.buildActivity(WrkReportDetailsActivity.class, open).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "今日回款两笔".equals(((TextView) details.findViewById(R.id.tv_report_content)).getText().toString());
			}
		});
	}

	/** Lina writes reports (a type, then its content, for each); then the admin is logged in. */
	private static MoaFragmentTabActivity linaReportsThenAdmin(Object... typeThenContent) throws Exception {
		MoaFragmentTabActivity lina = logIn("lina@garsadex.example", "Lina@2024");
		// Arguments come in pairs of type then content. An odd count would make the read of the
		// content run past the end of the array.
		for (int i = 0; i < typeThenContent.length; i += 2) {
			IntentLauncher.WorkReportNavigator.openCreateWorkReport(lina, (WrkReport.ReportType) typeThenContent[i]);
			sent(write(shadowOf(lina).getNextStartedActivity(), (String) typeThenContent[i + 1]));
		}
		// The admin's tab screen is what the callers start from.
		return logIn();
	}

	@Test
	public void whoSubmittedTodayIsForwardedToAChat() throws Exception {
		MoaFragmentTabActivity tabs = linaReportsThenAdmin(WrkReport.ReportType.DAILY, "整理了报价单");
		long today = WrkReportService.periodStart(WrkReport.ReportType.DAILY, System.currentTimeMillis());
		final DailyReportPerDayStatActivity perDay = openPerDay(tabs, today);
		int at = 0;
		// Finds the first group with a submitter. The loop has no bound, so it depends on the one
		// report written being counted.
		while (perDay.getItems().get(at).submitCount == 0) {
			at++;
		}
		ListView lv = perDay.listView;
		// The adapter position is offset by the header views. The row's submit area is clicked on
		// a view built by the adapter.
		lv.getAdapter().getView(at + lv.getHeaderViewsCount(), null, lv).findViewById(R.id.rl_submit).performClick();
		Intent open = shadowOf(perDay).getNextStartedActivity();
		assertEquals(DailyReportDepartSubmitStatActivity.class.getName(), open.getComponent().getClassName());
		final DailyReportDepartSubmitStatActivity submitted = Robolectric.buildActivity(DailyReportDepartSubmitStatActivity.class,
				open).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the single submitter and for the share button, which shows only once
				// the list has loaded.
				return submitted.getItems().size() == 1 && submitted.findViewById(R.id.view_title_right).isShown();
			}
		});
		submitted.findViewById(R.id.view_title_right).performClick();
		Intent share = shadowOf(submitted).getNextStartedActivity();
		assertEquals(com.garsadex.pocket.IM.activity.transform.TransformChatActivity.class.getName(),
				share.getComponent().getClassName());
		ArrayList<com.garsadex.pocket.IM.pojo.IMBaseChatMessage> messages = share.getParcelableArrayListExtra("message");
		String text = messages.get(0).contents.get(0).text;
		// The forwarded chat message's text holds the daily-submitted statistics with an
		// isSubmitted value of true.
		assertTrue(text, text.contains("dailySubmittedStatistics") && text.contains("\"isSubmitted\":true"));
	}

	@Test
	public void aPersonsMonthOpensOnTheDayTheyReported() throws Exception {
		MoaFragmentTabActivity tabs = linaReportsThenAdmin(WrkReport.ReportType.DAILY, "拜访了两家供应商");
		long today = WrkReportService.periodStart(WrkReport.ReportType.DAILY, System.currentTimeMillis());
		long month = WrkReportService.periodStart(WrkReport.ReportType.MONTHLY, today);
		final DailyReportMonthlyStatActivity monthly = openMonthly(tabs, month);
		int at = 0;
		// Finds the writer's row by contactSid, then clicks it with the header offset added.
		while (monthly.getItems().get(at).contactSid != 10002L) {
			at++;
		}
		ListView lv = monthly.listView;
		lv.performItemClick(null, at + lv.getHeaderViewsCount(), 0);
		final DailyReportPersonalMonthlyStatActivity personal = Robolectric.buildActivity(
				DailyReportPersonalMonthlyStatActivity.class, shadowOf(monthly).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The personal month shows 1 as its total of reported days.
				return "1".equals(((TextView) personal.findViewById(R.id.tv_total_of)).getText().toString());
			}
		});

		// tap today's cell in the calendar (weeks start on Sunday, no title row)
		android.view.View cv = personal.findViewById(R.id.cv_calendar);
		// Measured at exactly 700 px wide, so each of the 7 day columns is 100 px.
		cv.measure(android.view.View.MeasureSpec.makeMeasureSpec(700, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
		cv.layout(0, 0, 700, cv.getMeasuredHeight());
		java.util.Calendar day = com.garsadex.pocket.utils.DateUtils.getCalendar();
		day.setTimeInMillis(today);
		java.util.Calendar first = (java.util.Calendar) day.clone();
		first.set(java.util.Calendar.DAY_OF_MONTH, 1);
		// Cell index of today in a grid whose weeks start on Sunday. For example, if the 1st is a
		// Wednesday (DAY_OF_WEEK 4, SUNDAY 1) the offset is 3, and day 10 gives cell 9 + 3 = 12,
		// that is column 5 of row 1.
		int cell = day.get(java.util.Calendar.DAY_OF_MONTH) - 1 + first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
		float density = personal.getResources().getDisplayMetrics().density;
		// x is the centre of the cell's column: for column 5, (5 + 0.5) × 100 = 550. y takes 30 dp
		// above the grid and 44 dp per week row: at density 1, row 1 gives 30 + 1.5 × 44 = 96.
		float x = (cell % 7 + 0.5f) * 100;
		float y = 30 * density + (cell / 7 + 0.5f) * 44 * density;
		// A down and an up at the same point make a tap on the cell, which opens that day's list
		// of the person's daily reports.
		cv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		cv.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
		String row = onlyRow(shadowOf(personal).getNextStartedActivity(), PersonalDailyReportListActivity.class);
		assertTrue(row, row.contains("拜访了两家供应商"));
	}

	@Test
	public void weeklyAndMonthlyStatisticsShowThePeriodAndWhoReported() throws Exception {
		MoaFragmentTabActivity tabs = linaReportsThenAdmin(WrkReport.ReportType.WEEKLY, "本周走访五家", WrkReport.ReportType.MONTHLY, "本月回款三笔");

		long week = WrkReportService.periodStart(WrkReport.ReportType.WEEKLY, System.currentTimeMillis());
		long month = WrkReportService.periodStart(WrkReport.ReportType.MONTHLY, System.currentTimeMillis());
		// The weekly and the monthly statistics are checked in turn, each opened on its current
		// period.
		for (Class<? extends WrkReportPeriodStatActivity> cls : java.util.Arrays.asList(WeeklyReportPerWeekStatActivity.class,
				MonthlyReportPerMonthStatActivity.class)) {
			if (cls == WeeklyReportPerWeekStatActivity.class) {
				IntentLauncher.WorkReportNavigator.openWeeklyPerWeekStat(tabs, week, week);
			} else {
				IntentLauncher.WorkReportNavigator.openMonthlyPerMonthStat(tabs, month, month);
			}
			final WrkReportPeriodStatActivity stat = Robolectric.buildActivity(cls, shadowOf(tabs).getNextStartedActivity()).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return stat.getItems().size() == 3;
				}
			});
			// One person reported in each period, and the unit under the time is week or month to
			// match.
			assertEquals("1", ((TextView) stat.findViewById(R.id.tv_total_of)).getText().toString());
			assertEquals(stat.getString(cls == WeeklyReportPerWeekStatActivity.class ? R.string.unit_zhou : R.string.unit_yue),
					((TextView) stat.findViewById(R.id.tv_time_under_small)).getText().toString());
		}
	}

	/** The admin's 工作汇报管理 → 自定义日报模板 list of templates. */
	private static ActivityController<FormTemplateNewtActivity> openTemplates(MoaFragmentTabActivity tabs) throws Exception {
		WrkReportMainListActivity list = openList(tabs);
		list.findViewById(R.id.tinf_report_manager).performClick();
		// The report manager screen opens from the list's manager row, and its custom-day row
		// opens the templates.
		com.garsadex.pocket.acl.activity.WrkReportPermissionActivity manager = JobTestSupport.open(list,
				com.garsadex.pocket.acl.activity.WrkReportPermissionActivity.class);
		manager.findViewById(R.id.custom_day).performClick();
		Intent open = JobTestSupport.nextStarted(manager);
		assertEquals(FormTemplateNewtActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(FormTemplateNewtActivity.class, open).setup();
	}

	/** 添加 on the templates: the department first, then the form designer. */
	private static WrkreportFormTemplateActivity design(ActivityController<FormTemplateNewtActivity> shown, String department)
			throws Exception {
		FormTemplateNewtActivity templates = shown.get();
		templates.findViewById(R.id.view_title_right).performClick();
		final CommonChooseActivity chooser = Robolectric.buildActivity(CommonChooseActivity.class,
				JobTestSupport.nextStarted(templates)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(chooser.getWindow().getDecorView()).contains("研发部");
			}
		});
		ChooserJobsTest.tick(chooser, department);
		chooser.findViewById(R.id.choose_confirm).performClick();
		// The chooser's confirm starts an intent back to the templates screen. It is delivered
		// there as a new intent, after which the templates screen starts the designer.
		shown.newIntent(JobTestSupport.nextStarted(chooser));
		Intent design = JobTestSupport.nextStarted(templates);
		assertEquals(WrkreportFormTemplateActivity.class.getName(), design.getComponent().getClassName());
		return Robolectric.buildActivity(WrkreportFormTemplateActivity.class, design).setup().get();
	}

	/** On the designer: 添加, the field's name, its type on the type screen (the date-and-time kind, required, options), 确定. */
	private static void addField(WrkreportFormTemplateActivity designer, String name, int type, boolean dateAndTime,
			boolean required, String... options) {
		// The add row sits inside the form list. Tapping it opens the field dialog, taken as the
		// latest dialog.
		designer.findViewById(android.R.id.list).findViewById(R.id.add_form_layout).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.form_field_dialog_input)).setText(name);
		dialog.findViewById(R.id.form_field_dialog_type_row).performClick();
		Intent open = JobTestSupport.nextStarted(designer);
		CustomMultiFromTypeActivity types = Robolectric.buildActivity(CustomMultiFromTypeActivity.class, open).setup().get();
		// type is the id of the kind's row on the type screen. The date-and-time row is tapped
		// after it only when asked.
		types.findViewById(type).performClick();
		if (dateAndTime) {
			types.findViewById(R.id.year_hour).performClick();
		}
		// The required box is tapped only when its state differs from the one wanted, so it ends
		// as asked.
		if (((android.widget.Checkable) types.findViewById(R.id.report_choose)).isChecked() != required) {
			types.findViewById(R.id.report_choose).performClick();
		}
		android.view.ViewGroup values = (android.view.ViewGroup) types.findViewById(R.id.container);
		for (String option : options) {
			// The last child of the container is the add button. Each tap adds a value row before
			// it, so the new row is the second-to-last child and gets the option text.
			values.getChildAt(values.getChildCount() - 1).performClick();
			((EditText) values.getChildAt(values.getChildCount() - 2).findViewById(R.id.edit_unit_content)).setText(option);
		}
		types.findViewById(R.id.view_title_left).performClick();
		// The type screen's result code and intent go back to the designer. The dialog is then
		// closed with its cancel button, and the later checks on the written form show each field
		// was kept.
		shadowOf(designer).receiveResult(open, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
	}

	/** The view with this id beside the label that reads text: a MyFormDataView row's box, an EditFieldView's. */
	private static android.view.View beside(android.view.View v, String text, int id) {
		// Depth-first: for the first TextView with that exact text, it looks up the id in the
		// label's parent. It returns null when no label matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return ((android.view.View) v.getParent()).findViewById(id);
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.view.View found = beside(((android.view.ViewGroup) v).getChildAt(i), text, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the form's row with this label, a moment after the last tap (the form drops quick repeats). */
	private static void tapRow(Activity create, String label) {
		// Idles a second first, because the form ignores a tap that comes too soon after the last
		// one.
		JobTestSupport.idleMainFor(1000);
		ChooserJobsTest.find(create.findViewById(R.id.ll_report_form), label).performClick();
	}

	/** The screen, once it shows the text; its texts. */
	private static String shows(final Activity screen, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(screen.getWindow().getDecorView()).contains(text);
			}
		});
		// Returns the visible texts once the wanted text is among them, so callers can check
		// several lines at once.
		return JobTestSupport.visibleTexts(screen.getWindow().getDecorView());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aDepartmentsTemplateIsFilledInItsDailyReportWhichItsReaderComments() throws Exception {
		JobTestSupport.openTabsWithContacts("zhangwei@garsadex.example", "Zw@12345");
		// 王建国 makes the daily template of 研发部
		WrkreportFormTemplateActivity designer = design(openTemplates(logIn()), "研发部");
		addField(designer, "工单编号", R.id.single_text_type, false, true);
		addField(designer, "巡检小结", R.id.multi_text_type, false, false);
		addField(designer, "抄表户数", R.id.num_type, false, true);
		addField(designer, "巡检日期", R.id.time_type, false, false);
		addField(designer, "到站时间", R.id.time_type, true, false);
		addField(designer, "天气情况", R.id.single_choose_type, false, true, "晴", "小雨");
		designer.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(designer);

		// 张伟 of 研发部 writes his daily report on it; left empty, the required 抄表户数 is refused
		WrkReportMainListActivity his = openList(logIn("zhangwei@garsadex.example", "Zw@12345"));
		his.findViewById(R.id.view_title_right).performClick();
		final CreateWorkReportActivity create = JobTestSupport.open(his, CreateWorkReportActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(create.getWindow().getDecorView()).contains("天气情况");
			}
		});
		String form = JobTestSupport.visibleTexts(create.getWindow().getDecorView());
		// The five field labels the designer added show on the new report form.
		assertTrue(form, form.contains("工单编号") && form.contains("巡检小结") && form.contains("抄表户数")
				&& form.contains("巡检日期") && form.contains("到站时间"));
		android.view.View page = create.findViewById(R.id.ll_report_form);
		((EditText) beside(page, "工单编号", R.id.et_content)).setText("GD-1024");
		((EditText) beside(page, "巡检小结", R.id.et_content)).setText("三号调压站无泄漏");
		create.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.idleMain();
		// The toast names the number field: the first empty required field in form order, ahead of
		// the required choice that is still unset.
		assertEquals("请输入抄表户数", toast());
		assertTrue(!create.isFinishing());
		((EditText) beside(page, "抄表户数", R.id.edit_field_value)).setText("36");
		tapRow(create, "巡检日期");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
		// The date dialog is confirmed with its default. The first 10 characters of the shown
		// value, the date part, are kept for the expected lines.
		String day = ((TextView) beside(page, "巡检日期", R.id.text_item_value)).getText().toString().substring(0, 10);
		// 到站时间: its day, three days ago, as well as its time
		tapRow(create, "到站时间");
		// Moves the wheels 3 days back and to 16:40, which the reader later sees next to the date
		// of three days ago.
		WorkflowHomeTest.pickOnWheels(org.robolectric.shadows.ShadowDialog.getLatestDialog(), -3, 16, 40);
		tapRow(create, "天气情况");
		Intent choose = JobTestSupport.nextStarted(create);
		com.garsadex.pocket.workflow.custom.SelectRadioItemActivity weather = Robolectric.buildActivity(
				com.garsadex.pocket.workflow.custom.SelectRadioItemActivity.class, choose).setup().get();
		ListView options = (ListView) weather.findViewById(android.R.id.list);
		// Row 1 is the second option added, which the reader later sees as the field's value.
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		JobTestSupport.idleMainFor(1000);
		shadowOf(create).receiveResult(choose, shadowOf(weather).getResultCode(), shadowOf(weather).getResultIntent());
		// and a photo from the album
		com.garsadex.pocket.task.activity.MissionFlowTest.inGallery("调压站.png");
		// The second entry of the attach menu opens the album picker, where the first photo is
		// picked and the picker's result handed back.
		create.findViewById(R.id.workflow_apply_add_prove).performClick();
		((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_select_items))
				.getChildAt(1).performClick();
		Intent album = JobTestSupport.nextStarted(create);
		Activity picker = Robolectric.buildActivity(com.garsadex.pocket.notepad.activity.PhotoPickerMultipleSelectActivity.class,
				album).setup().get();
		ListView photos = (ListView) picker.findViewById(R.id.list_photo_picker);
		photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
		picker.findViewById(R.id.btn_photo_picker_done).performClick();
		shadowOf(create).receiveResult(album, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		create.findViewById(R.id.view_title_right).performClick();
		sent(create);

		// 王建国 reads it under 抄送给我的报告, each field as filled, and 点评s it
		String[] filled = { "工单编号: GD-1024", "巡检小结: 三号调压站无泄漏", "抄表户数: 36", "巡检日期: " + day,
				"到站时间: " + WorkflowHomeTest.day(-3) + " 16:40", "天气情况: 小雨" };
		WrkReportDetailsActivity read = openTodays(logIn());
		String shown = shows(read, "天气情况: 小雨");
		for (String line : filled) {
			assertTrue(shown, shown.contains(line));
		}
		final android.view.View pictures = read.findViewById(R.id.fpl_report_pictures);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the attached picture is shown on the details screen.
				return com.garsadex.pocket.task.activity.MissionFlowTest.pictureShown(pictures);
			}
		});
		read.findViewById(R.id.btn_report_comment).performClick();
		// The comment screen is started for a result, so its intent comes from the for-result
		// queue.
		Intent reply = shadowOf(read).getNextStartedActivityForResult().intent;
		final com.garsadex.pocket.uin.common.CreateReplyActivity comment = Robolectric.buildActivity(
				com.garsadex.pocket.uin.common.CreateReplyActivity.class, reply).setup().get();
		((EditText) comment.findViewById(R.id.fe_content)).setText("数据齐全，辛苦了");
		comment.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(comment);
		shadowOf(read).receiveResult(reply, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		shows(read, "王建国: 数据齐全，辛苦了");

		// it has moved to his 已点评 from 张伟's 未点评
		read.findViewById(R.id.tv_report_sender).performClick();
		final WrkreportRecvedActivity recved = JobTestSupport.open(read, WrkreportRecvedActivity.class);
		// In the commented tab the report must be listed, and in the uncommented tab it must not
		// be. The comparison against whether the tag contains "Un" expresses both cases.
		for (final String tab : new String[] { "WrkreportCommentedFragment", "WrkreportUncommentedFragment" }) {
			tap(recved.getWindow().getDecorView(), recved.getString(tab.contains("Un") ? R.string.uncommented : R.string.commented));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					android.support.v4.app.Fragment shownTab = recved.getSupportFragmentManager().findFragmentByTag(tab);
					ListView lv = shownTab == null ? null : (ListView) shownTab.getView();
					return lv != null && JobTestSupport.visibleTexts(lv).contains("天气情况: 小雨") != tab.contains("Un");
				}
			});
		}

		// 张伟 reads the 点评 under his report, and his fields as he filled them
		final WrkReportMainListActivity mine = openList(logIn("zhangwei@garsadex.example", "Zw@12345"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(mine).size() == 1;
			}
		});
		((ListView) mine.findViewById(R.id.lv_reports)).performItemClick(null, 0, 0);
		WrkReportDetailsActivity authors = JobTestSupport.open(mine, WrkReportDetailsActivity.class);
		shown = shows(authors, "王建国: 数据齐全，辛苦了");
		// The author's own details page hides the comment button.
		assertTrue(!authors.findViewById(R.id.btn_report_comment).isShown());
		for (String line : filled) {
			assertTrue(shown, shown.contains(line));
		}
	}

	@Test
	public void theManagerAddsADailyReportTemplateForADepartmentThenDeletesIt() throws Exception {
		ActivityController<FormTemplateNewtActivity> shown = openTemplates(logIn());
		final FormTemplateNewtActivity templates = shown.get();
		final WrkreportFormTemplateActivity designer = design(shown, "研发部");
		Intent design = designer.getIntent();
		android.view.View form = designer.findViewById(android.R.id.list);
		JobTestSupport.visibleTexts(form);
		form.findViewById(R.id.add_form_layout).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.form_field_dialog_input)).setText("今日客户");
		// The field dialog is closed with cancel after its name is typed. The saved template's
		// attachment still holds the name, as checked below.
		dialog.findViewById(R.id.base_form_dialog_cancel).performClick();
		JobTestSupport.idleMain();

		// the headline previews the form
		designer.findViewById(R.id.textViewHeadline).performClick();
		// Tapping the headline starts the preview screen.
		assertEquals(WrkReportPreviewActivity.class.getName(), shadowOf(designer).getNextStartedActivity().getComponent().getClassName());

		designer.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(designer);
		assertEquals(Activity.RESULT_OK, shadowOf(designer).getResultCode());
		com.garsadex.pocket.common.business.template.ComTemplate saved = (com.garsadex.pocket.common.business.template.ComTemplate)
				com.garsadex.pocket.common.business.template.ComTemplateService.getTemplate(1).data;
		assertTrue(new String(saved.attachment.attachValue).contains("今日客户"));

		// back on the list the template shows with its department, and opens for editing
		shadowOf(templates).receiveResult(design, Activity.RESULT_OK, null);
		final ListView rows = (ListView) templates.findViewById(R.id.lv_templates);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return JobTestSupport.visibleTexts(rows).contains("研发部");
			}
		});
		rows.performItemClick(null, 0, 0);
		Intent editing = JobTestSupport.nextStarted(templates);
		assertEquals(WrkReportEditTemplateActivity.class.getName(), editing.getComponent().getClassName());
		final WrkReportEditTemplateActivity edit = Robolectric.buildActivity(WrkReportEditTemplateActivity.class, editing)
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The edit screen shows its root view only once the template has loaded.
				return edit.findViewById(R.id.root_view).getVisibility() == android.view.View.VISIBLE;
			}
		});
		assertEquals("研发部", ((TextView) edit.findViewById(R.id.dept_content)).getText().toString());
		edit.findViewById(R.id.btn_delete).performClick();
		// The delete is confirmed in the alert, after which the edit screen finishes with
		// RESULT_OK.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.moa_alert_positive).performClick();
		JobTestSupport.awaitFinished(edit);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(templates).receiveResult(editing, Activity.RESULT_OK, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() == 0;
			}
		});
		// After the delete, reading template 1 gives an error result.
		assertTrue(com.garsadex.pocket.common.business.template.ComTemplateService.getTemplate(1).isError);
	}

	@Test
	public void formRowsSetAgainReplaceTheOldOnes() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MyFormDataView rows = new MyFormDataView(host);
		List<ItemField> fields = new ArrayList<ItemField>();
		for (String title : new String[] { "今日工作", "明日计划" }) {
			ItemField field = new ItemField("textfield");
			field.title = title;
			fields.add(field);
		}
		rows.setItemFieldList(fields);
		// Setting the same two fields again leaves two rows, not four, so a second call replaces
		// the earlier rows.
		rows.setItemFieldList(fields);
		assertEquals(2, rows.getChildCount());
		((EditText) rows.getChildAt(0).findViewById(R.id.et_content)).setText("拜访客户");
		// The typed text is read back through getFormValue for the first field.
		assertEquals("拜访客户", rows.getFormValue().get(0).content);
	}

	@Test
	public void aFormBoxClearedAfterItWasReadIsReadEmpty() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MyFormDataView rows = new MyFormDataView(host);
		ItemField field = new ItemField("textfield");
		field.title = "今日工作";
		field.required = true;
		List<ItemField> fields = new ArrayList<ItemField>();
		fields.add(field);
		rows.setItemFieldList(fields);
		EditText box = (EditText) rows.getChildAt(0).findViewById(R.id.et_content);
		box.setText("拜访客户");
		// A first read while the box holds text, then clearing it, checks that the next read takes
		// the box's current text and not the value kept from the earlier read.
		rows.getFormValue();
		box.setText("");
		assertTrue(android.text.TextUtils.isEmpty(rows.getFormValue().get(0).content));
	}
}
