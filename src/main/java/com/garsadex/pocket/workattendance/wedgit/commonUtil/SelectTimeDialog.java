/*
 * An hour and minute picker built on BaseTimeSelectDialog. addWheels creates two equal-width
 * wheels, and fillWheels gives the first 24 hour items and the second 60 minute items, both
 * cyclic. setTime moves the wheels from an "HH:mm" string.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

/**
 * 选一个钟点（时、分两个滚轮），值为两位数字，如 "08"、"30"
 */
public class SelectTimeDialog extends BaseTimeSelectDialog {

	public interface DialogDismissCallback {
		void onDismiss();
	}

	public SelectTimeDialog(Context context) {
		super(context);
	}

	@Override
	protected void addWheels() {
		for (int i = 0; i < 2; i++) {
			WheelView wheel = createWheelView();
			wheelViews.add(wheel);
			// Zero width with weight 1 splits the container evenly between the two wheels.
			wheelContainer.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
	}

	@Override
	protected void fillWheels() {
		// wheelItems must follow the order of wheelViews: index 0 holds hours, index 1 holds
		// minutes.
		wheelItems.add(items(24));
		wheelItems.add(items(60));
		for (int i = 0; i < wheelViews.size(); i++) {
			wheelViews.get(i).setViewAdapter(new WheelAdapter<TimeItem>(getContext(), wheelItems.get(i)));
			wheelViews.get(i).setCyclic(true);
		}
	}

	private static TimeItem[] items(int count) {
		TimeItem[] items = new TimeItem[count];
		for (int i = 0; i < count; i++) {
			// Each item keeps its number as the value and a two-digit label, e.g. 7 becomes "07".
			items[i] = new TimeItem<String>(i, i < 10 ? "0" + i : String.valueOf(i));
		}
		return items;
	}

	/**
	 * 滚轮停在 "HH:mm" 上；格式不对时不动
	 */
	public void setTime(String time) {
		if (time == null) {
			return;
		}
		String[] parts = time.trim().split(":");
		// Anything other than exactly one colon is ignored, e.g. "08:30:00"; surrounding spaces
		// were trimmed above.
		if (parts.length != 2) {
			return;
		}
		try {
			// If the hour parses but the minute does not, the hour wheel has already moved when
			// the exception is caught.
			setCurrentItem(0, new TimeItem<String>(Integer.parseInt(parts[0]), parts[0]));
			setCurrentItem(1, new TimeItem<String>(Integer.parseInt(parts[1]), parts[1]));
		} catch (NumberFormatException e) {
			// 不是钟点
		}
	}

	public void setDismissCallback(final DialogDismissCallback callback) {
		// Replaces any dismiss listener set earlier on this dialog.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (callback != null) {
					callback.onDismiss();
				}
			}
		});
	}
}
