/*
 * Opens ReportReasonList for unsigned entries, defaulting the mode to 3.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.os.Bundle;

/**
 * 个人报表中的未签到明细（3 上班未签，7 下班未签）
 */
public class UnSignReportActivity extends ReportReasonList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A caller-supplied mode, such as 7 for off-work, is kept.
		if (!getIntent().hasExtra("extra_workattendance_data")) {
			getIntent().putExtra("extra_workattendance_data", 3);
		}
		super.onCreate(savedInstanceState);
	}
}
