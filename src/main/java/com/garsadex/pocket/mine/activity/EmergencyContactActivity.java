/*
 * Edits an emergency contact's name and phone. Both fields start from the intent extras and, on
 * save, go back trimmed under the same extra keys with RESULT_OK. Back finishes without setting a
 * result, so the caller keeps its values.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 紧急联系人：姓名和电话，进出都用 "emergency_name" / "emergency_phone"
 */
public class EmergencyContactActivity extends BaseFragmentActivity implements View.OnClickListener {

	private EditText nameEdit;
	private EditText phoneEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_contact);
		TitleBar.createTitleWithListener(this, R.string.mine_emergency_contact, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.mine_save);
		nameEdit = (EditText) findViewById(R.id.emergency_name);
		phoneEdit = (EditText) findViewById(R.id.emergency_phone);
		// A missing extra gives null, and setText(null) leaves the field empty.
		nameEdit.setText(getIntent().getStringExtra("emergency_name"));
		phoneEdit.setText(getIntent().getStringExtra("emergency_phone"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.view_title_right:
			Intent data = new Intent();
			// Neither field is required, so the caller may receive empty strings.
			data.putExtra("emergency_name", nameEdit.getText().toString().trim());
			data.putExtra("emergency_phone", phoneEdit.getText().toString().trim());
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			break;
		}
	}
}
