/*
 * Submit screen whose draft AutoSaveManager saves in onSaveInstanceState and loads back in
 * onCreate, under the key from setupPictureLayout, which must return the same value each time.
 */
package com.garsadex.pocket.uin.common;

import android.os.Bundle;

import com.garsadex.pocket.model.autosave.AutoSaveManager;

public abstract class AutoSaveSubmitActivity extends BaseSubmitActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreSavedState();
	}

	private void restoreSavedState() {
		boolean loadSuccess = AutoSaveManager.load(this, setupPictureLayout());
		if (loadSuccess) {
			this.onRestoreDraft();
			// Cleared once restored, so a saved draft is applied only once.
			AutoSaveManager.clear(this, setupPictureLayout());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		AutoSaveManager.save(this, setupPictureLayout());
	}

	protected void onRestoreDraft() {
	}

	protected abstract String setupPictureLayout();

	public void onDraftChanged(String field, String value) {

	}
}
