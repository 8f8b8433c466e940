/*
 * Daily-report per-day statistics screen that plugs the DAILY report type and its own header into
 * WrkReportPeriodStatActivity. The header shows the month and year above the day number, with the
 * count of people who submitted daily reports that day. showTotalCount writes into the views that
 * createHeaderViews builds, so the header has to exist before it is called.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 日报日统计
 */
public class DailyReportPerDayStatActivity extends WrkReportPeriodStatActivity  {

	/**
	 * Header fields assigned in createHeaderViews and filled by showTotalCount.
	 */
	private TextView timeUpperText;
	private TextView timeUnderLargeText;
	private TextView timeUnderSmallText;
	private TextView totalOfText;
	private TextView reportTypeText;

	@Override
	protected void initTitleBar() {
		// The title has only a back button, which is why onRightClick does nothing.
		titleBar = TitleBar.createTitleWithListener(this, R.string.daily_report_per_day_stat, this, ImageButton.class, R.drawable.new_back_btn);
	}

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = new ArrayList<View>();
		// 生成顶部日历
		View normalPeriodStatHeader = LayoutInflater.from(this).inflate(R.layout.header_normal_period_stat, listView, false);
		views.add(normalPeriodStatHeader);
		timeUpperText = (TextView) normalPeriodStatHeader.findViewById(R.id.tv_time_upper);
		timeUnderLargeText = (TextView) normalPeriodStatHeader.findViewById(R.id.tv_time_under_large);
		timeUnderSmallText = (TextView) normalPeriodStatHeader.findViewById(R.id.tv_time_under_small);
		// The day unit label is fixed, so it is set once when the header is built.
		timeUnderSmallText.setText(R.string.unit_ri);
		totalOfText = (TextView) normalPeriodStatHeader.findViewById(R.id.tv_total_of);
		reportTypeText = (TextView) normalPeriodStatHeader.findViewById(R.id.tv_what_type_of_report);
		return views;
	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		// 日报日统计里没有此按钮
	}

	@Override
	protected WrkReport.ReportType getReportType() {
		return WrkReport.ReportType.DAILY;
	}

	@Override
	protected void showTotalCount(int totalCount) {
		// Month and year from startTime in the DateUtils time zone, then the day of the month on
		// its own for the large text.
		SimpleDateFormat date = new SimpleDateFormat(getString(R.string.date_format_month_year));
		date.setTimeZone(DateUtils.getTimeZone());
		timeUpperText.setText(date.format(startTime));
		date = new SimpleDateFormat(getString(R.string.d));
		date.setTimeZone(DateUtils.getTimeZone());
		timeUnderLargeText.setText(date.format(startTime));
		// The total count is shown as plain digits, followed by the fixed "people submitted daily
		// report" label.
		totalOfText.setText(totalCount + "");
		reportTypeText.setText(R.string.person_submited_daily_report);
	}

}
