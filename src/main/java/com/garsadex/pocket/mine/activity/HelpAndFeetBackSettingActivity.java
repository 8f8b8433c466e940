/*
 * Help and feedback menu: one row opens QuichIntroduceSettingActivity and another opens
 * CustomerServiceActivity. SessionState.isPrivateCloudEnabled decides both the title string and
 * whether the customer-service row is shown.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 帮助与反馈：功能介绍、联系客服
 */
public class HelpAndFeetBackSettingActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_feedback);
		// Private-cloud sessions get a different title string.
		TitleBar.createTitleWithListener(this,
				SessionState.isPrivateCloudEnabled() ? R.string.help_feek_back2 : R.string.help_feek_back, this,
				ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		findViewById(R.id.help_introduce).setOnClickListener(this);
		View service = findViewById(R.id.help_customer_service);
		// 私有云没有客服入口
		service.setVisibility(SessionState.isPrivateCloudEnabled() ? View.GONE : View.VISIBLE);
		// The listener is set even when the row is GONE; a GONE view receives no clicks, so that
		// case never reaches onClick.
		service.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		case R.id.help_introduce:
			startActivity(new Intent(this, QuichIntroduceSettingActivity.class));
			break;
		case R.id.help_customer_service:
			startActivity(new Intent(this, CustomerServiceActivity.class));
			break;
		default:
			break;
		}
	}
}
