/*
 * Weekly department stat screen for submit status 1. It uses a different first-header background
 * colour and sets the status label to the people_not_write string after the base total.
 */
package com.garsadex.pocket.workreport.activity;

import android.view.View;

import com.garsadex.natgas.R;

import java.util.List;

public class WeeklyReportDepartUnsubmitStatActivity extends WeeklyReportBaseDepartStatActivity {

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = super.createHeaderViews();
		views.get(0).setBackgroundColor(0xFFFF952B);
		return views;
	}
	
	@Override
	protected int getSubmitStatus() {
		return 1;
	}
	
	@Override
	protected void showTotal(int total) {
		super.showTotal(total);
		writtenStatusView.setText(R.string.people_not_write);
	}
}
