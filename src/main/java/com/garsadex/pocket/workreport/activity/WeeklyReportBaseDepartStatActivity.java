/*
 * Weekly version of the department stat screen. It reports the WEEKLY ordinal as its type. After
 * the base total is shown, it sets the time label to the start time as month-year text plus week
 * info, and the type label to weekly.
 */
package com.garsadex.pocket.workreport.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.text.SimpleDateFormat;

public abstract class WeeklyReportBaseDepartStatActivity extends WrkReportBaseDepartStatActivity {

	@Override
	protected int getReportType() {
		return WrkReport.ReportType.WEEKLY.ordinal();
	}

	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		// A new formatter is built on each call and uses DateUtils' time zone, so the label uses
		// the same zone as the week info.
		SimpleDateFormat dataFormat = new SimpleDateFormat(getString(R.string.date_format_month_year));
		dataFormat.setTimeZone(DateUtils.getTimeZone());
		timeView.setText(dataFormat.format(startTime) + DateUtils.getWeekInfo(startTime));
		reportTypeView.setText(R.string.weekly_report);
	}
}
