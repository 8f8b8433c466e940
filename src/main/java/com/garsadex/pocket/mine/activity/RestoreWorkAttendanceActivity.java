/*
 * Restores a deleted attendance record identified by a server id from the launching intent. The
 * button shows a loading dialog and calls AttendanceRecordUtils.restoreRecord. The result is
 * handled on the main thread: success returns the id to the caller, and failure shows an error
 * toast.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.List;

public class RestoreWorkAttendanceActivity extends BaseRestoreActivity {
	private static final String TAG = RestoreWorkAttendanceActivity.class.getSimpleName();
	public static String serverIdExtra = "extra_server_id";
	private long serverId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置界面上的部分文案
		setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(R.string.restoring);
				hasContacts();
			}
		});
		setTitleText(getString(R.string.restore_the_workattendance_title));
		setTipText(getString(R.string.restore_the_workattendance_desc));
	}

	@Override
	protected void readIntent() {
		Intent data = getIntent();
		if (data != null) {
			// -1 is the default for a missing extra, so any negative id ends the screen.
			serverId = data.getLongExtra(serverIdExtra, -1);
			if (serverId < 0) {
				finish();
			}
		}
	}

	@Override
	public void onFollowmenSelected(List<Long> followmenNew) {
		// not for us

	}

	private void hasContacts() {
		AttendanceRecordUtils.restoreRecord(serverId, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// Skips all UI work if the screen is closing or already destroyed, so the dialog
				// and toast are never touched on a dead activity.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						// Success needs both isError false and errorCode 0. An error flag with
						// code 0 still goes to the failure branch.
						if (result.isError != true && result.errorCode == 0) {
							Intent data = new Intent();
							data.putExtra(serverIdExtra, serverId);
							setResult(RESULT_OK, data);
							finish();
						} else {
							String errMsg = new ErrorHandler().getErrorMessage(RestoreWorkAttendanceActivity.this, result.errorCode);
							// This code gets its own text instead of the generic ErrorHandler
							// message.
							if (result.errorCode == ErrorCodes.WORKATTENDANCE_DEPT_SELECTED) {
								errMsg = getString(R.string.err_workattendance_dept_selected2);
							}
							// No toast appears when no message is found for the code.
							if (!TextUtils.isEmpty(errMsg)) {
								showCenterToast(errMsg);
							}
						}
					}
				});
			}
		});
	}
}
