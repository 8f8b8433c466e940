/*
 * Monthly per-period statistics built on WrkReportPeriodStatActivity. It supplies the title, the
 * monthly report type, the month unit for the header, and the header text shown once the total is
 * known.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;
import android.widget.ImageButton;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 月报月统计：这一期各部门（或各组人）交和没交的人数。
 */
public class MonthlyReportPerMonthStatActivity extends WrkReportPeriodStatActivity {

	@Override
	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.monthly_report_per_month_stat, this, ImageButton.class, R.drawable.new_back_btn);
	}

	@Override
	protected List<View> createHeaderViews() {
		return createPeriodHeader(R.string.unit_yue);
	}

	@Override
	protected WrkReport.ReportType getReportType() {
		return WrkReport.ReportType.MONTHLY;
	}

	@Override
	protected void showTotalCount(int totalCount) {
		// The month number of startTime, formatted with M_number in the DateUtils time zone, fills
		// the period value next to the year format, with the total count and the monthly label.
		SimpleDateFormat month = new SimpleDateFormat(getString(R.string.M_number));
		month.setTimeZone(DateUtils.getTimeZone());
		showPeriodHeader(R.string.date_format_only_year, month.format(startTime), totalCount, R.string.person_submited_monthly_report);
	}
}
