/*
 * Starts LegwrkMapModelActivity with the range as the long extras "start_time" and "end_time"; the
 * activity must read them under the same keys.
 */
package com.garsadex.pocket.legwork;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.legwork.activity.LegwrkMapModelActivity;

/**
 * 打开外勤地图模式，显示 [startTime, endTime] 内的外勤点。
 */
public class LegworkMapHelper {

	public static void show(Activity activity, long startTime, long endTime) {
		Intent intent = new Intent(activity, LegwrkMapModelActivity.class);
		intent.putExtra("start_time", startTime);
		intent.putExtra("end_time", endTime);
		activity.startActivity(intent);
	}
}
