/*
 * Weekly per-period statistics built on WrkReportPeriodStatActivity. It supplies the title, the
 * weekly report type, the week unit for the header, and header text that pairs the year and month
 * with the week number.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;
import android.widget.ImageButton;
import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import java.util.List;
import java.util.Calendar;

/**
 * 周报周统计：这一期各部门（或各组人）交和没交的人数。
 */
public class WeeklyReportPerWeekStatActivity extends WrkReportPeriodStatActivity {

	@Override
	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.weekly_report_per_week_stat, this, ImageButton.class, R.drawable.new_back_btn);
	}

	@Override
	protected List<View> createHeaderViews() {
		return createPeriodHeader(R.string.unit_zhou);
	}

	@Override
	protected WrkReport.ReportType getReportType() {
		return WrkReport.ReportType.WEEKLY;
	}

	/**
	 * The number is Calendar.WEEK_OF_MONTH of startTime, so it follows that calendar's week
	 * settings; the year and month come from date_format_month_year.
	 */
	@Override
	protected void showTotalCount(int totalCount) {
		// 本月的第几周
		showPeriodHeader(R.string.date_format_month_year, String.valueOf(DateUtils.toCalendar(startTime).get(Calendar.WEEK_OF_MONTH)),
				totalCount, R.string.person_submited_weekly_report);
	}
}
