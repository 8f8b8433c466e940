/*
 * Restores a deleted sales opportunity for customerSid with the followers chosen in the base
 * activity. It then refreshes shared data and returns customerSid to the caller.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;

import java.util.List;

public class RestoreSalesActivity extends BaseRestoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置界面上的部分文案
		followmenDefault = getString(R.string.set_sales_followmen_again);
		setTitleText(getString(R.string.restore_the_salesopp_title));
	}

	@Override
	public void onFollowmenSelected(List<Long> followmenNew) {
		showLoading(R.string.restoring);

		SalesOppCounter.restoreSalesOpp(customerSid, followmenNew, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// The success path matches RestoreCustomerActivity: create the refresh helper if
				// needed, refresh, notify the dynamic list, then finish on the main thread with
				// RESULT_OK.
				if (!result.isError) {

					// 通知数据发生变化
					if (refreshHelper == null) {
						refreshHelper = new DataRefreshHelper();
					}
					refreshHelper.refresh();
					refreshHelper.notifyDynamicListChanged();

					dismissLoadingDialog();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent data = new Intent();
							data.putExtra("extra_customer_sid_restored", customerSid);
							setResult(RESULT_OK, data);
							finish();

						}
					});

				} else {
					// On error the screen stays open and ErrorHandler shows the message for the
					// code.
					dismissLoadingDialog();
					new ErrorHandler().showError(RestoreSalesActivity.this, result.errorCode);
				}
			}
		});
	}

}
