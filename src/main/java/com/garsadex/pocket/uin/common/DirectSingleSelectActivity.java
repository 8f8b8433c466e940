/*
 * Single-selection screen fed by the caller: parseIntent reads the "extra_datas" list and logs its
 * size, and setupAdapter hands it to setItems once the parent adapter exists. The title is the
 * inherited title field.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.view.View;

import com.garsadex.pocket.log.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;

public class DirectSingleSelectActivity extends SingleSelectActivity implements View.OnClickListener {

	private ArrayList<Serializable> selectedData;

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		AppLogger.log("DirectSingleSelectActivity", "before get intent data");
		selectedData = (ArrayList<Serializable>) intent.getSerializableExtra("extra_datas");
		AppLogger.log("DirectSingleSelectActivity", "after get intent data " + " + datas = " + selectedData
				+ "   " + (selectedData != null ? selectedData.size() : ""));
		return intent;
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();
		setItems(selectedData);
	}

	@Override
	protected String getActivityTitle() {
		return title;
	}

}
