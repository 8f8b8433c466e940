/*
 * Shows one of two agreement texts in the same layout. The int extra agree_type picks the privacy
 * policy title and text only when it equals 1001. Any other value, including a missing extra
 * (default 1000), shows the service agreement.
 */
package com.garsadex.pocket.login.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseLaunchActivity;

/**
 * 协议页：agree_type为1000时显示服务协议，1001时显示隐私政策
 */
public class AgreeTeamActivity extends BaseLaunchActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agree_team);
		// Only an exact 1001 counts, so a value such as 1002 also falls back to the service
		// agreement.
		boolean privacy = getIntent().getIntExtra("agree_type", 1000) == 1001;
		setTitle(privacy ? R.string.agree_privacy_title : R.string.agree_service_title);
		((TextView) findViewById(R.id.agree_content))
		        .setText(privacy ? R.string.agree_privacy_content : R.string.agree_service_content);
	}
}
