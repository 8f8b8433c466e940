/*
 * Vertical compound view that inflates two rows, repeat mode and repeat end, into itself. A tap on
 * either row goes through showModeDialog or showEndDialog, which hand the row view to the listener
 * the page registered; with no listener the tap does nothing. It also keeps an arbitrary end value
 * for the page to read back, and it can hide the end row.
 */
package com.garsadex.pocket.schedule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 日程重复设置的两行：重复方式、结束重复。点击一行交给页面打开对应的选择页；
 * 结束重复一行记下当前截止日期（extra，null 表示一直重复）。
 */
public class NewRepeatLayout extends LinearLayout {

	private View modeRow;
	private View endRow;
	private TextView modeValue;
	private TextView endValue;
	private Object endExtra;
	private OnClickListener modeListener;
	private OnClickListener endListener;

	public NewRepeatLayout(Context context) {
		super(context);
		init(context);
	}

	public NewRepeatLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		// attachToRoot is true, so the rows become children of this layout and the findViewById
		// calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.layout_schedule_repeat_rows, this, true);
		modeRow = findViewById(R.id.ll_repeat_mode);
		endRow = findViewById(R.id.ll_repeat_end);
		modeValue = (TextView) findViewById(R.id.tv_repeat_mode_value);
		endValue = (TextView) findViewById(R.id.tv_repeat_end_value);
		modeRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showModeDialog();
			}
		});
		endRow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndDialog();
			}
		});
	}

	public void setOnModeClickListener(OnClickListener l) {
		modeListener = l;
	}

	public void setOnEndClickListener(OnClickListener l) {
		endListener = l;
	}

	/** 选择在单独的页面里进行，这里不持有弹框 */
	public boolean isModeDialogShowing() {
		return false;
	}

	public boolean isEndDialogShowing() {
		return false;
	}

	public void showModeDialog() {
		// Also callable from code, which runs the same listener as a tap.
		if (modeListener != null) {
			modeListener.onClick(modeRow);
		}
	}

	public void showEndDialog() {
		if (endListener != null) {
			endListener.onClick(endRow);
		}
	}

	public void setModeValue(String text) {
		modeValue.setText(text);
	}

	public void setEndValue(String text) {
		endValue.setText(text);
	}

	public void setEndValue(int resId) {
		endValue.setText(resId);
	}

	public void setEndExtra(Object extra) {
		// Only stored; nothing on screen changes.
		endExtra = extra;
	}

	public Object getEndExtra() {
		return endExtra;
	}

	public void setEndVisible(boolean visible) {
		endRow.setVisibility(visible ? VISIBLE : GONE);
	}
}
