/*
 * Sets up a title-only layout and closes itself when the title bar's left button is tapped; no
 * other data is read or shown.
 */
package com.garsadex.pocket.roster.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 人员已被删除时代替人员详情显示的提示界面(IntentLauncher.startPersonDetail* 在人员ID无效时打开)
 */
public class DeletePersionActivity extends BaseFragmentActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_person);
		TitleBar.createTitleWithListener(this, R.string.person_deleted_title, this, ImageButton.class,
				R.drawable.new_back_btn);
	}

	@Override
	public void onClick(View v) {
		// Only the left title button acts, and any other click that reaches this listener is
		// ignored.
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
