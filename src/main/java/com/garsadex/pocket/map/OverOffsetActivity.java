/*
 * Offers two tappable rows that switch on GPS or Wi-Fi through PhoneUtils, plus a title bar whose
 * back button closes the screen. onCreate looks up both rows, then attaches a listener class that
 * picks the action by view id.
 */
package com.garsadex.pocket.map;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.PhoneUtils;

public class OverOffsetActivity extends BaseFragmentActivity {

	private LinearLayout gpsLayout;
	private LinearLayout wifiLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_over_offset);
		initViews();
		// Must run after initViews, which looks up the two layouts that get listeners
		// here.
		bindListeners();
	}

	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.location_over_offset, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, new Object[] { ImageButton.class, Integer.valueOf(R.drawable.new_back_btn) });
		gpsLayout = (LinearLayout) findViewById(R.id.ll_open_gps);
		wifiLayout = (LinearLayout) findViewById(R.id.ll_open_wifi);
	}

	private void bindListeners() {
		gpsLayout.setOnClickListener(new OnControlClickListener());
		wifiLayout.setOnClickListener(new OnControlClickListener());
	}

	/**
	 * One class serves both rows; any other id does nothing.
	 */
	class OnControlClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_open_gps:
				PhoneUtils.setGpsEnabled(OverOffsetActivity.this, true);
				break;
			case R.id.ll_open_wifi:
				PhoneUtils.setWifiEnabled(OverOffsetActivity.this, true);
				break;
			default:
				break;
			}
		}
	}

}
