/*
 * Builds and binds one row for a sign-in reminder setting: a name, an on/off checkbox and a
 * clickable minutes label shown only while the setting is enabled. createView must run first,
 * because it inflates the views and installs the click handlers. updateView can then rebind the
 * same row to another SignSettingItem. Clicks change the bound item's enabled flag directly and
 * report the row's index inside its parent.
 */
package com.garsadex.pocket.mine.vo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.protobuf.PB_WaType;
import com.garsadex.pocket.workattendance.net.SignSettingItem;

/**
 * 签到提醒设置里的一行：开关和提前的分钟数。
 * 行在列表容器里的位置就是它在设置列表里的序号，开关和时间的点击按这个序号回调。
 */
public class SettingAppItem {

	/** 开关被点击（设置项的 enabled 已经改成开关的新状态） */
	public interface SwitchOnOffListener {
		void switchOnOffCallback(int position);
	}

	/** 提前时间被点击 */
	public interface TimeClickListener {
		void clickCallback(int position);
	}

	/**
	 * All view fields stay null until createView, so updateView requires createView to have run.
	 */
	private View view;
	private TextView nameView;
	private CheckBox switchView;
	private View timeLayout;
	private TextView timeView;
	private SignSettingItem item;
	private SwitchOnOffListener switchOnOffListener;
	private TimeClickListener timeClickListener;

	public View createView(Context context, SignSettingItem signItem) {
		// Inflated without a parent, so getPosition returns 0 until the caller adds the row to a
		// container.
		view = LayoutInflater.from(context).inflate(R.layout.item_setting_app, null);
		nameView = (TextView) view.findViewById(R.id.setting_app_name);
		switchView = (CheckBox) view.findViewById(R.id.setting_app_switch);
		timeLayout = view.findViewById(R.id.setting_app_time_layout);
		timeView = (TextView) view.findViewById(R.id.setting_app_time);
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so the item and the time
				// label follow the new state before the listener is called.
				item.enabled = switchView.isChecked();
				timeLayout.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
				if (switchOnOffListener != null) {
					switchOnOffListener.switchOnOffCallback(getPosition());
				}
			}
		});
		timeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (timeClickListener != null) {
					timeClickListener.clickCallback(getPosition());
				}
			}
		});
		updateView(context, signItem);
		return view;
	}

	/** 按设置项重画这一行 */
	public void updateView(Context context, SignSettingItem signItem) {
		item = signItem;
		boolean begin = isBeginWork(signItem);
		nameView.setText(begin ? R.string.mine_sign_begin_work : R.string.mine_sign_end_work);
		switchView.setChecked(signItem.enabled);
		// Start-of-work rows show minutes before the start and others show minutes after the end;
		// for example, a beginWorkValue of 10 is formatted into mine_sign_before_begin.
		int minutes = begin ? signItem.beginWorkValue : signItem.endWorkValue;
		timeView.setText(context.getString(begin ? R.string.mine_sign_before_begin : R.string.mine_sign_after_end, minutes));
		timeLayout.setVisibility(signItem.enabled ? View.VISIBLE : View.GONE);
	}

	public void setSwitchOnOffListener(SwitchOnOffListener listener) {
		this.switchOnOffListener = listener;
	}

	public void setTimeClickListener(TimeClickListener listener) {
		this.timeClickListener = listener;
	}

	private static boolean isBeginWork(SignSettingItem signItem) {
		Object type = signItem.type;
		// type may hold the enum constant itself or its ordinal as an Integer, and both forms
		// count as start of work; anything else is end of work.
		return type == PB_WaType.WA_BEGIN_WORK || Integer.valueOf(PB_WaType.WA_BEGIN_WORK.ordinal()).equals(type);
	}

	private int getPosition() {
		ViewGroup parent = (ViewGroup) view.getParent();
		// Index among the parent's children; a row with no parent reports 0, the same as the first
		// row.
		return parent == null ? 0 : parent.indexOfChild(view);
	}
}
