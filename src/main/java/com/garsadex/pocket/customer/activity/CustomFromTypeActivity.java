/*
 * Lets the user pick a form field type code and hands it back to the caller: 0 for the text item,
 * 1 for the number item, and 2 or 3 for the time item, where the radio group picks year (2) or
 * year-hour (3). The starting code comes from the "type_extra" intent extra. setType keeps the
 * three items, the radio group's visibility and the time item's background in step with the code.
 * finish returns the current code under the same extra with RESULT_OK.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.ImageDoubleLineForm;

public class CustomFromTypeActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ImageDoubleLineForm textTypeItem;
	private ImageDoubleLineForm numTypeItem;
	private ImageDoubleLineForm timeTypeItem;
	private RadioButton yearRadio;
	private RadioButton yearHourRadio;
	private RadioGroup typeGroup;

	/**
	 * Current type code. It is written by readIntentExtras, setType and the radio listener, and
	 * read by finish.
	 */
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_type);

		// Order matters: views must exist before the code is applied. checkDefaultType runs before
		// bindListeners so that checking the year radio there does not overwrite type through the
		// listener. setType then runs with the listener bound.
		initViews();
		readIntentExtras();
		checkDefaultType();
		bindListeners();
		setType(type);
	}

	private void initViews() {

		TitleBar.createTitleWithListener(this, R.string.form_type, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		textTypeItem = (ImageDoubleLineForm) findViewById(R.id.text_type);
		numTypeItem = (ImageDoubleLineForm) findViewById(R.id.num_type);
		timeTypeItem = (ImageDoubleLineForm) findViewById(R.id.time_type);
		yearRadio = (RadioButton) findViewById(R.id.year);
		yearHourRadio = (RadioButton) findViewById(R.id.year_hour);
		typeGroup = (RadioGroup) findViewById(R.id.group);

	}

	private void bindListeners() {
		textTypeItem.setOnClickListener(this);
		numTypeItem.setOnClickListener(this);
		timeTypeItem.setOnClickListener(this);
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the year radio maps to 3. The group is visible only
				// for codes 2 and 3, so in practice this switches between those two.
				type = yearRadio.getId() == checkedId ? 2 : 3;
			}
		});
	}

	private void readIntentExtras() {
		// A missing extra gives 0, the text type.
		type = getIntent().getIntExtra("type_extra", 0);
	}

	private void checkDefaultType() {
		// For 0, 1 or any other value, the year radio is pre-checked so that tapping the time item
		// later yields 2 by default.
		if (type != 2 && type != 3) {
			yearRadio.setChecked(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.text_type:
				setType(0);
				break;
			case R.id.num_type:
				setType(1);
				break;
			case R.id.time_type:
				// Uses the radio still checked in the hidden group, so choosing time again keeps
				// the earlier year or year-hour choice.
				setType(yearRadio.isChecked() ? 2 : 3);
				break;
		}
	}

	/**
	 * Only codes 0 to 3 change the views; any other value is stored, leaves the views as they were
	 * and is returned as-is by finish. For 2 and 3, checking the radio fires the group listener,
	 * which writes the same code back into this.type.
	 */
	private void setType(int type) {
		this.type = type;
		if (type == 0) {
			textTypeItem.setChecked(true);
			typeGroup.setVisibility(View.GONE);
			numTypeItem.setChecked(false);
			timeTypeItem.setChecked(false);
			// The time item is shaded grey only while a time code (2 or 3) is selected.
			timeTypeItem.setBackgroundColor(Color.parseColor("#ffffff"));
		} else if (type == 1) {
			textTypeItem.setChecked(false);
			typeGroup.setVisibility(View.GONE);
			numTypeItem.setChecked(true);
			timeTypeItem.setChecked(false);
			timeTypeItem.setBackgroundColor(Color.parseColor("#ffffff"));
		} else if (this.type == 2) {
			textTypeItem.setChecked(false);
			typeGroup.setVisibility(View.VISIBLE);
			numTypeItem.setChecked(false);
			timeTypeItem.setChecked(true);
			yearRadio.setChecked(true);
			timeTypeItem.setBackgroundColor(Color.parseColor("#f4f4f4"));
		} else if (this.type == 3) {
			textTypeItem.setChecked(false);
			typeGroup.setVisibility(View.VISIBLE);
			numTypeItem.setChecked(false);
			timeTypeItem.setChecked(true);
			yearHourRadio.setChecked(true);
			timeTypeItem.setBackgroundColor(Color.parseColor("#f4f4f4"));
		}
	}

	@Override
	public void finish() {
		// Runs on every exit, including the title back button, so the caller gets RESULT_OK with
		// the current code, e.g. 3 after choosing time and then year-hour.
		Intent data = new Intent();
		data.putExtra("type_extra", type);
		setResult(RESULT_OK, data);
		super.finish();
	}
}
