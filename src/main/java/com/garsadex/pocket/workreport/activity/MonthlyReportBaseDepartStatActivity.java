/*
 * Monthly-report variant of the department submission statistics. It supplies the monthly type
 * ordinal and, after the base class shows the total, writes the month of startTime and the monthly
 * report label into the base class's header views.
 */
package com.garsadex.pocket.workreport.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.text.SimpleDateFormat;

/**
 * 某个月交或没交月报的人（按部门或一组人）。
 */
public abstract class MonthlyReportBaseDepartStatActivity extends WrkReportBaseDepartStatActivity {

	@Override
	protected int getReportType() {
		return WrkReport.ReportType.MONTHLY.ordinal();
	}

	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		// The pattern comes from date_format_month_year, and the time zone from DateUtils, so the
		// shown month matches the month the period starts.
		SimpleDateFormat dataFormat = new SimpleDateFormat(getString(R.string.date_format_month_year));
		dataFormat.setTimeZone(DateUtils.getTimeZone());
		timeView.setText(dataFormat.format(startTime));
		reportTypeView.setText(R.string.monthly_report);
	}
}
