/*
 * Shows the current company's domain type text from DomainService in a single text view, under a
 * title bar whose back button finishes the activity through onClick. Nothing can be edited here;
 * the value is read once in onCreate and is not refreshed while the screen stays open.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 企业认证：显示当前企业的认证类型
 */
public class DomainTypeActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_domain_type);
		TitleBar.createTitleWithListener(this, R.string.mine_organ_type, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		((TextView) findViewById(R.id.domain_type)).setText(DomainService.getDomainType());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
