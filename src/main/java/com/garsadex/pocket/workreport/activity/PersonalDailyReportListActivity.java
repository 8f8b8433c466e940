/*
 * Lists one person's daily reports for one day. It takes the person id and a time from the intent
 * and passes them, reduced to that day's daily period start, to the base list's query.
 */
package com.garsadex.pocket.workreport.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

/**
 * 某人（extra_pid）某一天（extra_time）的日报，从个人日报日历打开。
 */
public class PersonalDailyReportListActivity extends WrkReportListBaseActivity {

	@Override
	protected int getTitleRes() {
		return R.string.daily_report;
	}

	@Override
	protected void loadReports(ResultCallback callback) {
		// Missing extras default to 0.
		long pid = getIntent().getLongExtra("extra_pid", 0);
		long day = getIntent().getLongExtra("extra_time", 0);
		// day is first reduced to the start of its daily period, so any time within that day finds
		// the same reports.
		WrkReportService.queryPeriodReports(callback, WrkReport.ReportType.DAILY.ordinal(),
				WrkReportService.periodStart(WrkReport.ReportType.DAILY, day), pid);
	}
}
