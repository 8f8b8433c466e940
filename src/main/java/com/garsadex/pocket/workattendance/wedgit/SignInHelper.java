/*
 * Writes the server date into the page header and each sign row's expected start or end time,
 * choosing the label by attendance type.
 */
package com.garsadex.pocket.workattendance.wedgit;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.pojo.AttendType;

/**
 * 签到行的时间显示：页头显示当天日期，每行显示应上下班时间
 */
public class SignInHelper {

	private final Activity activity;

	public SignInHelper(Activity activity, View timeHouseView, long serverTime) {
		this.activity = activity;
		// The date is written only when the given view is a TextView; any other view is left as it
		// is.
		if (timeHouseView instanceof TextView) {
			((TextView) timeHouseView).setText(DateUtils.formatDate(serverTime));
		}
	}

	/**
	 * 应上下班时间（0 为没有）写到行上，如“上班时间 09:00”
	 */
	public void bindWorkTime(SignInItemLayout layout, long workTime, AttendType type) {
		// A zero or negative time clears the row's time text.
		if (workTime <= 0) {
			layout.setOnOffTime("");
			return;
		}
		// B_WORK uses the start-of-work label; any other type uses the end-of-work label.
		int label = type == AttendType.B_WORK ? R.string.wa_work_begin_time : R.string.wa_work_end_time;
		layout.setOnOffTime(activity.getString(label, DateUtils.formatClockTime(workTime)));
	}
}
