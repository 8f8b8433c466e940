package com.garsadex.pocket.uin.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of side-by-side wheels under a header (the title, or a view the owner gives). Confirm
 * hands the listener the context that opened the dialog (the owner's screen, not the dialog's own
 * themed wrapper) and the wheels' current items; the dialog closes when the listener accepts them.
 */
public abstract class WheelDialog extends Dialog {

	public interface OnWheelConfirmListener {
		/** Returns true to close the dialog. */
		boolean onConfirm(Context context, WheelDialog dialog, int... values);
	}

	private final TextView titleView;
	private final FrameLayout headerFrame;
	private final LinearLayout wheelContainer;
	protected final List<WheelView> wheels = new ArrayList<WheelView>();
	private OnWheelConfirmListener confirmListener;

	public WheelDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(R.layout.dialog_wheel, null);
		titleView = (TextView) root.findViewById(R.id.wheel_dialog_title);
		headerFrame = (FrameLayout) root.findViewById(R.id.wheel_dialog_header);
		wheelContainer = (LinearLayout) root.findViewById(R.id.wheel_dialog_wheels);
		root.findViewById(R.id.wheel_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		root.findViewById(R.id.wheel_dialog_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmListener == null || confirmListener.onConfirm(context, WheelDialog.this, getValues())) {
					dismiss();
				}
			}
		});
		setContentView(root);
	}

	protected WheelView addWheel(float weight) {
		WheelView wheel = new WheelView(getContext());
		wheelContainer.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
		wheels.add(wheel);
		return wheel;
	}

	/** The current item of each wheel, left to right. */
	public int[] getValues() {
		int[] values = new int[wheels.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = wheels.get(i).getCurrentItem();
		}
		return values;
	}

	public void setOnConfirmListener(OnWheelConfirmListener listener) {
		confirmListener = listener;
	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}

	public void setDefaultHeaderVisible(boolean visible) {
		titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setHeaderView(View header, FrameLayout.LayoutParams params) {
		headerFrame.removeAllViews();
		headerFrame.addView(header, params);
	}

	public void setHeaderEnabled(boolean enabled) {
		headerFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
