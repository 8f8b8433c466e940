/*
 * The unsubmitted side of the monthly statistics: it reports status 1, colors the first header
 * view, and after the total sets the label for people who did not write.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * 没交月报的人
 */
public class MonthlyReportDepartUnsubmitStatActivity extends MonthlyReportBaseDepartStatActivity {

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = super.createHeaderViews();
		views.get(0).setBackgroundColor(0xFFFF952B);
		return views;
	}

	@Override
	protected int getSubmitStatus() {
		// 1 selects people who did not submit; the submitted screen passes 0.
		return 1;
	}

	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		writtenStatusView.setText(R.string.people_not_write);
	}
}
