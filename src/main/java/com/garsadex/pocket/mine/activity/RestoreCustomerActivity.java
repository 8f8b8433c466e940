/*
 * Restores a deleted customer once the base activity supplies the chosen followers. It then tells
 * other screens to reload and returns the customer sid to the caller.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;

import java.util.List;

public class RestoreCustomerActivity extends BaseRestoreActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Follower prompt text specific to restoring a customer.
		followmenDefault = getString(R.string.set_followmen_again);
		// 设置界面上的部分文案
		setTitleText(getString(R.string.restore_the_customer_title));
	}

	@Override
	public void onFollowmenSelected(List<Long> followmenNew) {
		showLoading(R.string.restoring);
		CustomerService.restoreCustomer(customerSid, followmenNew, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// On success the refresh helper is created if needed, the data is refreshed and
				// dynamic-list listeners are notified before the screen closes.
				if (!result.isError) {
					// 通知数据发生变化，需要重新拉取动态列表
					if (refreshHelper == null) {
						refreshHelper = new DataRefreshHelper();
					}
					refreshHelper.refresh();
					refreshHelper.notifyDynamicListChanged();
					dismissLoadingDialog();
					// The result intent and finish are posted via runOnUiThread, so they run on
					// the main thread whatever thread delivers the callback.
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
					dismissLoadingDialog();
					new ErrorHandler().showError(RestoreCustomerActivity.this, result.errorCode);
				}
			}
		});
	}

}
