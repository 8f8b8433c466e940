/*
 * Reuses ProductStatusSettingActivity for the workReportMerge switch by putting a title and a
 * function name into the launching intent. It then fetches the product configs for that name and
 * shows the value of the matching entry once the screen is up.
 */
package com.garsadex.pocket.store.activity.setting;

import android.os.Bundle;

import com.garsadex.natgas.R;
import com.garsadex.pocket.store.callback.StoreCallback;
import com.garsadex.pocket.store.entity.ProductConfig;
import com.garsadex.pocket.store.service.StoreService;

import java.util.List;

/**
 * 日报合并的数据绑定开关（功能名 workReportMerge）：打开时先从服务端读出当前状态。
 */
public class WorkReportBindSettingActivity extends ProductStatusSettingActivity {

	private static final String FUNCTION_NAME = "workReportMerge";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both extras go into the intent before super.onCreate runs, so the parent's onCreate can
		// read them.
		getIntent().putExtra("setting_title", getString(R.string.workreport_binddata_setbindtile));
		getIntent().putExtra("setting_function_name", FUNCTION_NAME);
		super.onCreate(savedInstanceState);
		StoreService.fetchProductConfigs(FUNCTION_NAME, new StoreCallback<List<ProductConfig>>() {
			@Override
			public void onSuccess(final List<ProductConfig> data) {
				if (data == null) {
					return;
				}
				// Each entry with a matching name posts its own update. With duplicate entries,
				// the last one posted is what stays on screen.
				for (final ProductConfig c : data) {
					if (FUNCTION_NAME.equals(c.name)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isActivityDestroyed() && !isFinishing()) {
									// The (int) cast narrows the config value before it is shown.
									showStatus((int) c.value);
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(int errorCode, String message) {
			}
		});
	}
}
