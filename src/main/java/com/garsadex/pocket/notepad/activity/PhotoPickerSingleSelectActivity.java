/*
 * Picker fixed to one photo, which puts the base list into single-choice mode; the path goes back
 * through returnPaths.
 */
package com.garsadex.pocket.notepad.activity;

import java.util.List;

/**
 * 选一张图片
 */
public class PhotoPickerSingleSelectActivity extends PhotoPickerActivity {

	@Override
	protected int getMaxCount() {
		return 1;
	}

	@Override
	protected void onPicked(List<String> selected, boolean original) {
		returnPaths(selected, original);
	}
}
