/*
 * Company homepage: the title contains the domain type, and two text views show the company name
 * from ServerClock and the company id from MoaApplication, formatted with the domain type.
 */
package com.garsadex.pocket.mine.activity.homepage;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.roster.service.DomainService;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 企业主页：企业名称和企业号
 */
public class HomepageMainActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_homepage_main);
		// The title bar is built with an empty title resource and then given a formatted centre
		// label containing the domain type.
		TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker)
				.setCenterLabel(getString(R.string.company_homepage, DomainService.getDomainType()));
		((TextView) findViewById(R.id.homepage_company_name)).setText(ServerClock.getCompanyName());
		((TextView) findViewById(R.id.homepage_company_id)).setText(getString(R.string.account_company,
				DomainService.getDomainType(), String.valueOf(MoaApplication.getInstance().getCompanyId())));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
