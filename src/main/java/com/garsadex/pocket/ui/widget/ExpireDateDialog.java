/*
 * Shows a tip line and a NumberPicker whose values 0..n-1 are indices into the subclass's
 * displayed texts. On confirm, if a listener is set, it receives getExpireData of the picked index
 * and that index's text. Both buttons then dismiss the dialog.
 */
package com.garsadex.pocket.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 滚动选择一个期限的对话框：上面一行提示，中间一个滚动选择框，确定时把所选项的值和文字交给
 * {@link OnExpireDialogClickListener} 并关闭，取消只关闭。可选的项由子类给出。
 */
public abstract class ExpireDateDialog extends Dialog implements View.OnClickListener {

	/**
	 * Receives the value the subclass maps to the picked index and the text shown for it.
	 */
	public interface OnExpireDialogClickListener {
		void onClick(long expireData, String content);
	}

	private final TextView tipView;
	private final NumberPicker picker;
	private OnExpireDialogClickListener listener;

	public ExpireDateDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the base form layout with its title hidden and puts the picker layout into its
		// content area.
		View root = LayoutInflater.from(context).inflate(R.layout.dialog_base_form, null);
		root.findViewById(R.id.base_form_dialog_title).setVisibility(View.GONE);
		ViewGroup content = (ViewGroup) root.findViewById(R.id.base_form_dialog_content);
		LayoutInflater.from(context).inflate(R.layout.dialog_expire_date, content, true);
		tipView = (TextView) content.findViewById(R.id.expire_dialog_tip);
		picker = (NumberPicker) content.findViewById(R.id.expire_dialog_picker);
		// Called from this constructor before subclass constructors run, so implementations must
		// not rely on their own instance fields.
		String[] values = getDisplayedValues();
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setDisplayedValues(values);
		// Without wrapping, the first and last items are hard ends.
		picker.setWrapSelectorWheel(false);
		root.findViewById(R.id.base_form_dialog_cancel).setOnClickListener(this);
		root.findViewById(R.id.base_form_dialog_confirm).setOnClickListener(this);
		setContentView(root);
	}

	/** 滚动框里的各项文字 */
	protected abstract String[] getDisplayedValues();

	/** 第 index 项代表的期限值 */
	protected abstract long getExpireData(int index);

	public void setTipText(String tip) {
		tipView.setText(tip);
	}

	/** 超出范围的下标取最近的一端 */
	public void setSelectedIndex(int index) {
		// Clamps to the picker's range, e.g. 12 with ten items selects index 9, and -3 selects 0.
		picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), index)));
	}

	public int getSelectedIndex() {
		return picker.getValue();
	}

	public void setOnExpireDialogClickListener(OnExpireDialogClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.base_form_dialog_confirm && listener != null) {
			int index = picker.getValue();
			// Asks getDisplayedValues again for the text, so it must return the same items every
			// time.
			listener.onClick(getExpireData(index), getDisplayedValues()[index]);
		}
		dismiss();
	}
}
