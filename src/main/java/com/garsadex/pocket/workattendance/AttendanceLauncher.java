/*
 * Opens the attendance sign-in screen from a given Context.
 */
package com.garsadex.pocket.workattendance;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.workattendance.activity.WorkAttendanceActivity;

/**
 * 打开考勤签到
 */
public class AttendanceLauncher {

	public static void start(Context context) {
		context.startActivity(new Intent(context, WorkAttendanceActivity.class));
	}
}
