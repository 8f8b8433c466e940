/*
 * The submitted side of the monthly statistics: it reports status 0, colors the first header view,
 * and after the total sets the label for people who wrote.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;

import com.garsadex.natgas.R;

import java.util.List;

/**
 * 交了月报的人
 */
public class MonthlyReportDepartSubmitStatActivity extends MonthlyReportBaseDepartStatActivity {

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = super.createHeaderViews();
		views.get(0).setBackgroundColor(0xFF2B2E40);
		return views;
	}

	@Override
	protected int getSubmitStatus() {
		// 0 selects people who submitted; the unsubmitted screen passes 1.
		return 0;
	}

	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		writtenStatusView.setText(R.string.people_write);
	}
}
