/*
 * Opens ReportReasonList in overtime-detail mode by writing mode 8 into its intent before
 * super.onCreate.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.os.Bundle;

/**
 * 个人报表中的加班签到明细
 */
public class ReportOverTimeDetailSignActivity extends ReportReasonList {

	/** ReportReasonList 中加班明细的模式 */
	static final int MODE_EXTRA = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Overrides any mode the caller passed.
		getIntent().putExtra("extra_workattendance_data", MODE_EXTRA);
		super.onCreate(savedInstanceState);
	}
}
