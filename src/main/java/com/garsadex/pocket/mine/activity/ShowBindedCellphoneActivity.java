/*
 * Shows the current contact's job number as the bound phone text under a title bar that reports
 * its clicks to this activity. The view_title_left click closes the screen. The modify button
 * opens ModifyCellphoneActivity and finishes this one, so returning from there does not land back
 * here.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 显示帐号绑定界面
 *
 */
public class ShowBindedCellphoneActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TextView phoneText;
	private Button modifyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_binded_cellphone);
		initViews();
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.bind_cellphone, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker);
		phoneText = (TextView) findViewById(R.id.tv_binded_cellphone_is);
		modifyButton = (Button) findViewById(R.id.btn_modify_cellphone_account);

		Contact currentUser = MoaApplication.getInstance().getCurrentContact();
		if (currentUser != null) {
			String number = currentUser.getJobNumber();
			// A null number is shown as an empty string; with no current contact, the text keeps
			// its layout default.
			if (number == null) {
				number = "";
			}
			phoneText.setText(getResources().getString(R.string.binded_cellphone_is, number));
		}

		modifyButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.btn_modify_cellphone_account:
			// This screen is finished after the new one starts, leaving only the modify screen on
			// the back stack at this point.
			startActivity(new Intent(this, ModifyCellphoneActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}
