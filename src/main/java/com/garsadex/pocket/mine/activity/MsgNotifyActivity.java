/*
 * Message notification switches stored in shared preferences. CHECK_IDS and KEYS are matched by
 * index, and each click saves its box at once, with no save button. For every key except the
 * do-not-disturb one, the stored value is the opposite of the checked state.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

/**
 * 消息通知设置。各项存的是“关闭”标记，与 PushSettings 从服务端取回后保存的是同一组设置项
 */
public class MsgNotifyActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final int[] CHECK_IDS = {R.id.notify_receive, R.id.notify_show_detail,
			R.id.notify_against_interrupt, R.id.notify_voice, R.id.notify_vibrate};
	/** 与 CHECK_IDS 一一对应；免扰时段存的是“开启”标记，其余存的是“关闭”标记 */
	private static final String[] KEYS = {"setting_msg_notify", "setting_show_detail",
			"setting_against_interrupt", "forbid_voice_setting", "forbid_vibrate_setting"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_notify);
		TitleBar.createTitleWithListener(this, R.string.mine_news_notify, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		SharePreferenceUtil sp = MoaApplication.getInstance().getPreferences();
		for (int i = 0; i < CHECK_IDS.length; i++) {
			CheckBox box = (CheckBox) findViewById(CHECK_IDS[i]);
			boolean stored = sp.getBoolean(KEYS[i]);
			// For example, a stored false for "forbid_voice_setting" shows the voice box checked,
			// while a stored true for the do-not-disturb key shows that box checked.
			box.setChecked(isInverted(i) ? !stored : stored);
			box.setOnClickListener(this);
		}
	}

	/**
	 * True for every index except the "setting_against_interrupt" key, which stores the checked
	 * state as it is.
	 */
	private static boolean isInverted(int index) {
		return !"setting_against_interrupt".equals(KEYS[index]);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
			return;
		}
		for (int i = 0; i < CHECK_IDS.length; i++) {
			if (CHECK_IDS[i] == v.getId()) {
				boolean checked = ((CheckBox) v).isChecked();
				// Applies the same inversion as onCreate, so reopening the page shows what was
				// ticked.
				MoaApplication.getInstance().getPreferences().saveBoolean(KEYS[i], isInverted(i) ? !checked : checked);
			}
		}
	}
}
