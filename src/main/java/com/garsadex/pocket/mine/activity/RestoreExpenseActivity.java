/*
 * Restores a deleted expense process whose id comes from the launching intent. The button shows a
 * loading dialog and calls ExpenseStats.restoreExpense. On success the id is returned to the
 * caller. On failure a generic failure toast appears and the screen stays open.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.expenses.service.ExpenseStats;

import java.util.List;

public class RestoreExpenseActivity extends BaseRestoreActivity {
	private static final String TAG = RestoreExpenseActivity.class.getSimpleName();
	public static String processInstIdExtra = "extra_process_inst_id";
	private long processInstId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置界面上的部分文案
		setTitleText(getString(R.string.restore_the_expenses_title));
		setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading(R.string.restoring);
				hasContacts();
			}
		});
		setTipText(getString(R.string.restore_the_expenses_desc));
	}

	@Override
	protected void readIntent() {
		Intent data = getIntent();
		if (data != null) {
			// -1 is the default for a missing extra, so a missing or negative id closes the screen
			// at once.
			processInstId = data.getLongExtra(processInstIdExtra, -1);
			if (processInstId < 0) {
				finish();
			}
		}
	}

	@Override
	public void onFollowmenSelected(List<Long> followmenNew) {
		// not for us
	}

	private void hasContacts() {
		ExpenseStats.restoreExpense(processInstId, new ResultCallback2<Long>() {
			@Override
			public void onSuccess(Long result, List<Long> others) {
				// Returns the id under the same extra key it was read from.
				Intent data = new Intent();
				data.putExtra(processInstIdExtra, processInstId);
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onFailure(int errCode) {
				// The dialog is dismissed so the user can tap the button again.
				dismissLoadingDialog();
				String msg = RestoreExpenseActivity.this.getString(R.string.action_fail);
				showCenterToast(msg);
			}

		});
	}
}
