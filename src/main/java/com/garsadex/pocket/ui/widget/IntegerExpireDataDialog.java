/*
 * Offers the integers 1 to MAX_VALUE, where the text and the value of each item are the same
 * number.
 */
package com.garsadex.pocket.ui.widget;

import android.content.Context;

/**
 * 选一个整数 1..{@link #MAX_VALUE} 的滚动对话框：第 index 项是 index + 1，确定时值与文字都是这个数。
 */
public class IntegerExpireDataDialog extends ExpireDateDialog {

	public static final int MAX_VALUE = 10;

	public IntegerExpireDataDialog(Context context) {
		super(context);
	}

	@Override
	protected String[] getDisplayedValues() {
		String[] values = new String[MAX_VALUE];
		for (int i = 0; i < MAX_VALUE; i++) {
			values[i] = String.valueOf(i + 1);
		}
		return values;
	}

	@Override
	protected long getExpireData(int index) {
		// Example: index 0 gives 1 and index 9 gives 10.
		return index + 1;
	}
}
