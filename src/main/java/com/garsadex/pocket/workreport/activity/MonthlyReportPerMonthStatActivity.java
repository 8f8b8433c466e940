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
import java.util.Calendar;

/**
 * 月报月统计：这一期各部门（或各组人）交和没交的人数。
 */
public class MonthlyReportPerMonthStatActivity extends WrkReportPeriodStatActivity {

	private TextView timeUpperText;
	private TextView timeUnderLargeText;
	private TextView timeUnderSmallText;
	private TextView totalOfText;
	private TextView reportTypeText;

	@Override
	protected void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.monthly_report_per_month_stat, this, ImageButton.class, R.drawable.new_back_btn);
	}

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = new ArrayList<View>();
		View header = LayoutInflater.from(this).inflate(R.layout.header_normal_period_stat, listView, false);
		views.add(header);
		timeUpperText = (TextView) header.findViewById(R.id.tv_time_upper);
		timeUnderLargeText = (TextView) header.findViewById(R.id.tv_time_under_large);
		timeUnderSmallText = (TextView) header.findViewById(R.id.tv_time_under_small);
		timeUnderSmallText.setText(R.string.unit_yue);
		totalOfText = (TextView) header.findViewById(R.id.tv_total_of);
		reportTypeText = (TextView) header.findViewById(R.id.tv_what_type_of_report);
		return views;
	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected WrkReport.ReportType getReportType() {
		return WrkReport.ReportType.MONTHLY;
	}

	@Override
	protected void showTotalCount(int totalCount) {
		SimpleDateFormat date = new SimpleDateFormat(getString(R.string.date_format_only_year));
		date.setTimeZone(DateUtils.getTimeZone());
		timeUpperText.setText(date.format(startTime));
		date = new SimpleDateFormat(getString(R.string.M_number));
		date.setTimeZone(DateUtils.getTimeZone());
		timeUnderLargeText.setText(date.format(startTime));
		totalOfText.setText(totalCount + "");
		reportTypeText.setText(R.string.person_submited_monthly_report);
	}
}
