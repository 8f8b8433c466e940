/*
 * Second step of changing the phone number. It reuses ValidationFragment's input and hint views,
 * switches the keyboard to phone input, and supplies its own hint and empty-input messages.
 */
package com.garsadex.pocket.mine.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;

/**
 * 第二步：输入新手机号
 */
public class EnterCellphoneFragment extends ValidationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// inputView and hintView are used only after super.onCreateView has returned the inflated
		// view.
		inputView.setInputType(InputType.TYPE_CLASS_PHONE);
		hintView.setText(R.string.mine_cellphone_new_hint);
		return v;
	}

	@Override
	protected int getHintRes() {
		return R.string.mine_new_cellphone;
	}

	@Override
	protected int getEmptyRes() {
		return R.string.mine_cellphone_empty;
	}
}
