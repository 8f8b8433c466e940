/*
 * Builds a result page from intent extras and, when done is tapped, can bring an earlier screen
 * back to the front before closing itself. onCreate fills the views once. onClick serves both the
 * done button and the title bar's back item, because both are given this listener.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 操作成功后的结果页：图标 extra_logo、状态 extra_state_text、说明 extra_info_text，顶部底色
 * extra_top_color（颜色值）。点“完成”回到 extra_activity_return_to（没有时只关闭本页）。
 * 由 IntentLauncher.openPossitive 打开。
 */
public class PossitiveActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_possitive);
		TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		Intent intent = getIntent();
		int logo = intent.getIntExtra("extra_logo", 0);
		// A logo of 0 means none was given, so the layout's own image stays; a top colour of 0
		// likewise leaves the layout's background.
		if (logo != 0) {
			((ImageView) findViewById(R.id.possitive_logo)).setImageResource(logo);
		}
		int topColor = intent.getIntExtra("extra_top_color", 0);
		if (topColor != 0) {
			findViewById(R.id.possitive_top).setBackgroundColor(topColor);
		}
		((TextView) findViewById(R.id.possitive_state)).setText(intent.getStringExtra("extra_state_text"));
		TextView info = (TextView) findViewById(R.id.possitive_info);
		String infoText = intent.getStringExtra("extra_info_text");
		info.setText(infoText);
		// A null or empty info text hides the line so it takes no space.
		info.setVisibility(TextUtils.isEmpty(infoText) ? View.GONE : View.VISIBLE);
		findViewById(R.id.possitive_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.possitive_done) {
			Class<?> returnTo = (Class<?>) getIntent().getSerializableExtra("extra_activity_return_to");
			if (returnTo != null) {
				Intent intent = new Intent(this, returnTo);
				// CLEAR_TOP closes the screens above an existing instance of the target, and
				// SINGLE_TOP hands that instance this intent instead of creating a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
		// Every click reaches this, so the back item and any other view given this listener just
		// close the page.
		finish();
	}
}
