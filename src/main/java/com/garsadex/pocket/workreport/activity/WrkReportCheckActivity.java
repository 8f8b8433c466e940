/*
 * Lists the reports for one period, of the report type named in key_workreport and starting at
 * key_date, and opens that period's statistics from the right title button. type() reads the type
 * from the intent again in every method, so the title, the query and the statistics target all
 * follow the same extra.
 */
package com.garsadex.pocket.workreport.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

/**
 * 某一期（key_date 开始的那一天/周/月，类型为 key_workreport 的名字）抄送给我的报告。
 * 右上角打开这一期的统计（谁交了、谁没交）。
 */
public class WrkReportCheckActivity extends WrkReportListBaseActivity {

	private WrkReport.ReportType type() {
		String name = getIntent().getStringExtra("key_workreport");
		try {
			// valueOf throws for a null name as well as for an unknown one; both land in the
			// catch.
			return WrkReport.ReportType.valueOf(name);
		} catch (Exception e) {
			// 没有或认不出的类型按日报
			return WrkReport.ReportType.DAILY;
		}
	}

	@Override
	protected int getTitleRes() {
		WrkReport.ReportType t = type();
		return t == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: t == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
	}

	@Override
	protected int getRightTextRes() {
		return R.string.wrk_report_stat;
	}

	@Override
	protected void onRightClick() {
		// key_date is reduced to the start of its period, and that one value is passed for both
		// time arguments of the statistics screen.
		long start = WrkReportService.periodStart(type(), getIntent().getLongExtra("key_date", 0));
		if (type() == WrkReport.ReportType.WEEKLY) {
			IntentLauncher.WorkReportNavigator.openWeeklyPerWeekStat(this, start, start);
		} else if (type() == WrkReport.ReportType.MONTHLY) {
			IntentLauncher.WorkReportNavigator.openMonthlyPerMonthStat(this, start, start);
		} else {
			IntentLauncher.WorkReportNavigator.openDailyPerDayStat(this, start, start);
		}
	}

	@Override
	protected void loadReports(ResultCallback callback) {
		long date = getIntent().getLongExtra("key_date", 0);
		// Passes 0 as the last argument, the slot where PersonalDailyReportListActivity passes a
		// person id.
		WrkReportService.queryPeriodReports(callback, type().ordinal(), WrkReportService.periodStart(type(), date), 0);
	}
}
