/*
 * Multiple-selection screen whose items come straight from the caller: parseIntent stores the
 * "extra_datas" list, and setupAdapter passes it to setItems after the parent has built the
 * adapter.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;

public class DirectMultipleSelectActivity extends MultipleSelectActivity {
	/** 从上个页面传过来的数据 */
	private ArrayList<Serializable> selectedData;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		selectedData = (ArrayList<Serializable>) intent.getSerializableExtra("extra_datas");
		return intent;
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		setItems(selectedData);
	}

}
