package com.garsadex.pocket.sync.service;

import android.os.AsyncTask;

import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_WaGetDayRsp;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.workattendance.service.AttendanceApi;

/**
 * Brings local data up to date with the server. sync fetches today's attendance rules and sign
 * records into the local records (logging the outcome when isRequestLog is set); executing the
 * task starts the message sync thread, e.g. after the connection was verified again.
 */
public class SyncTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = "auto_sign_in";

	public void sync(final boolean isRequestLog) {
		AttendanceApi.loadDay(0, ServerClock.getServerTime(), new StoreCallback<PB_WaGetDayRsp>() {
			@Override
			public void onSuccess(PB_WaGetDayRsp data) {
				if (isRequestLog) {
					AppLogger.log(TAG, "考勤数据同步完成");
				}
			}

			@Override
			public void onError(int errorCode, String message) {
				if (isRequestLog) {
					AppLogger.log(TAG, "考勤数据同步失败，errorCode: " + errorCode + " " + message);
				}
			}
		});
	}

	@Override
	protected Void doInBackground(Void... params) {
		SyncManager.getInstance().start();
		return null;
	}
}
