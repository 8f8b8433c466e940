/*
 * A dialog that lists leave-day caps as tappable rows, one row per entry in DAYS followed by a
 * no-limit row. Each tap dismisses the dialog and then passes that row's DayLimit to the listener,
 * or null for the no-limit row. The listener is read at tap time, so it may be set after
 * construction.
 */
package com.garsadex.pocket.workflow.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 请假天数上限的选择框：列出可选的天数，另有“不限制”（回调 null）。
 */
public class LeaveDayLimitDialog extends Dialog {

	/** 可选的上限（天） */
	private static final double[] DAYS = { 1, 3, 5, 7, 15, 30 };

	/**
	 * Pairs the label shown in the dialog with its numeric day count.
	 */
	public static class DayLimit {
		public final String label;
		public final double days;

		public DayLimit(String label, double days) {
			this.label = label;
			this.days = days;
		}
	}

	public interface OnLeaveDayClickListener {
		void onClick(DayLimit d);
	}

	private OnLeaveDayClickListener listener;

	public LeaveDayLimitDialog(Context context) {
		super(context);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (double d : DAYS) {
			// The cast drops any fraction, so 15.0 is shown as 15 followed by the day unit string.
			String label = ((long) d) + context.getString(R.string.day_unit);
			list.addView(row(context, label, new DayLimit(label, d)));
		}
		list.addView(row(context, context.getString(R.string.wf_day_no_limit), null));
		setContentView(list);
	}

	private TextView row(Context context, String text, final DayLimit limit) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the callback runs, even when no listener is set.
				dismiss();
				if (listener != null) {
					listener.onClick(limit);
				}
			}
		});
		return tv;
	}

	public void setOnLeaveDayClickListener(OnLeaveDayClickListener listener) {
		this.listener = listener;
	}
}
