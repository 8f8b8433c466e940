package com.garsadex.pocket.uin.common;

import android.content.Intent;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.ErrorHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Single-select list whose items come from the extra_data_loader loader instead of the Intent.
 * Opened by IntentLauncher.SelectorNavigator.startLoadSingleSelect*.
 */
public class LoadSingleSelectActivity extends SingleSelectActivity {

	/** Loads the items; it travels in the Intent, so it must be serializable. */
	public interface DataLoader extends Serializable {
		/** Hands the items to the callback as result.list (result.isError on failure). */
		void loadData(ResultCallback callback);
	}

	private DataLoader dataLoader;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		dataLoader = (DataLoader) intent.getSerializableExtra("extra_data_loader");
		return intent;
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		if (dataLoader == null) {
			return;
		}
		dataLoader.loadData(new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							new ErrorHandler().showError(LoadSingleSelectActivity.this, result.errorCode);
							return;
						}
						List<Serializable> items = new ArrayList<Serializable>();
						if (result.list != null) {
							for (T t : result.list) {
								items.add((Serializable) t);
							}
						}
						setItems(items);
					}
				});
			}
		});
	}

	@Override
	protected String getActivityTitle() {
		return title;
	}
}
