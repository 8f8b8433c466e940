/*
 * Shows whether private cloud is enabled for the current session as an on or off string, chosen
 * from SessionState.isPrivateCloudEnabled. The state is read once in onCreate, and the back button
 * in the title bar finishes the activity.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 私有云服务：显示本次登录的私有云状态
 */
public class PrivateCloudServiceActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_cloud_service);
		TitleBar.createTitleWithListener(this, R.string.mine_private_cloud, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		((TextView) findViewById(R.id.private_cloud_state)).setText(SessionState.isPrivateCloudEnabled()
				? R.string.mine_private_cloud_on : R.string.mine_private_cloud_off);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
