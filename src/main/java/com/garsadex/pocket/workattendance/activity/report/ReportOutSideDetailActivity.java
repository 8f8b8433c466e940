/*
 * Opens ReportReasonList in outside-detail mode by writing extras into its own intent before
 * calling super.onCreate. Mode 2 always overrides the caller's value. out_side is derived from the
 * report item's subType only when the caller did not supply it.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.os.Bundle;

import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;

/**
 * 个人报表中的外勤签到明细，外勤类型取自报表项的子类型
 */
public class ReportOutSideDetailActivity extends ReportReasonList {

	/** ReportReasonList 中外勤明细的模式 */
	static final int MODE_OUTSIDE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("extra_workattendance_data", MODE_OUTSIDE);
		if (!getIntent().hasExtra("out_side")) {
			PersonReportTypeData data = getIntent().getParcelableExtra("month_report");
			// With no report item, the first outside type is used.
			int sub = data == null ? 0 : data.subType;
			OutsideType[] types = OutsideType.values();
			// An out-of-range subType falls back to the last type; for example, with four types,
			// -1 or 7 gives index 3. The type is stored by its name.
			getIntent().putExtra("out_side", types[sub >= 0 && sub < types.length ? sub : types.length - 1].name());
		}
		super.onCreate(savedInstanceState);
	}
}
