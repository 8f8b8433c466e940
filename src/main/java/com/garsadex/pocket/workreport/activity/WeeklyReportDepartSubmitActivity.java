/*
 * Weekly department stat screen for submit status 0. It gives the first header view its own
 * background colour and sets the status label to the people_write string after the base total.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;

import com.garsadex.natgas.R;

import java.util.List;

public class WeeklyReportDepartSubmitActivity extends WeeklyReportBaseDepartStatActivity {

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = super.createHeaderViews();
		views.get(0).setBackgroundColor(0xFF2B2E40);
		return views;
	}

	@Override
	protected int getSubmitStatus() {
		return 0;
	}
	
	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		writtenStatusView.setText(R.string.people_write);
	}
}
