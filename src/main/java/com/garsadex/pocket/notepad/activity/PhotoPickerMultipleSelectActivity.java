/*
 * Multi-choice picker that returns the chosen paths through returnPaths.
 */
package com.garsadex.pocket.notepad.activity;

import java.util.List;

/**
 * 多选图片
 */
public class PhotoPickerMultipleSelectActivity extends PhotoPickerActivity {

	@Override
	protected int getMaxCount() {
		int limit = getIntent().getIntExtra("extra_module_photo_count_limit", 9);
		int other = getIntent().getIntExtra("extra_photo_other_part_selected_num", 0);
		// A limit of 9 with 7 already chosen gives 2; 9 and 10 give -1, which is raised to 1.
		return Math.max(1, limit - other);
	}

	@Override
	protected void onPicked(List<String> selected, boolean original) {
		returnPaths(selected, original);
	}
}
