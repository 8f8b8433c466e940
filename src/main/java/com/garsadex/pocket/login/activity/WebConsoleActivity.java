/*
 * Prompt screen for the web console. Intent extras can change its title, message, link visibility
 * and button label. Its button opens BarCodeLoginActivity in web-console mode and closes this
 * screen.
 */
package com.garsadex.pocket.login.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * web 控制台提示
 */
public class WebConsoleActivity extends BaseFragmentActivity implements View.OnClickListener {

	private TitleBar titleBar;

	private Button scanButton;

	private TextView linkView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_console_manage);

		// This activity is passed as the title bar's listener, so the back button's click arrives
		// in onClick.
		titleBar = TitleBar.createTitleWithListener(this, R.string.login_bg_web, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		scanButton = (Button)findViewById(R.id.btn_start_scanning);
		// consoleMsgView is declared at the end of the class; it has to be assigned here before
		// applyExtras uses it.
		consoleMsgView = (TextView) findViewById(R.id.console_msg);
		linkView = (TextView) findViewById(R.id.link_name);
		scanButton.setOnClickListener(this);

		applyExtras();
	}

	private void applyExtras() {
		String title = getIntent().getStringExtra("console_title");
		// An empty or missing extra keeps the title, message and button text that the layout
		// defines.
		if (!TextUtils.isEmpty(title)) {
			titleBar.setCenterLabel(title);
		}
		String msg = getIntent().getStringExtra("console_msg");
		if (!TextUtils.isEmpty(msg)) {
			consoleMsgView.setText(msg);
		}

		// Defaults to true, so the link stays visible unless the caller passes false.
		boolean showLink = getIntent().getBooleanExtra("console_link", true);
		if (showLink) {
			linkView.setVisibility(View.VISIBLE);
		} else {
			linkView.setVisibility(View.GONE);
		}
		String btnName = getIntent().getStringExtra("console_btn");
		if (!TextUtils.isEmpty(btnName)) {
			scanButton.setText(btnName);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:// 返回
				finish();
				break;
			case R.id.btn_start_scanning://开始扫描
				Intent intent = new Intent(this,BarCodeLoginActivity.class);
				// Tells the scanner screen it was opened from the web console flow.
				intent.putExtra("extra_web_contral",true);
				startActivity(intent);
				// Finishing after the start takes this prompt off the back stack, so pressing back
				// in the scanner does not return to it.
				finish();
				break;
		}
	}

	private TextView consoleMsgView;
}
