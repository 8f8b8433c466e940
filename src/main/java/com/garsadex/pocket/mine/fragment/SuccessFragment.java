/*
 * Final step: reuses the shared layout but hides the input and shows only the done message.
 * Validate always passes, and the zero resource ids make the base class skip setting a hint.
 */
package com.garsadex.pocket.mine.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;

/**
 * 最后一步：绑定成功
 */
public class SuccessFragment extends ValidationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		inputView.setVisibility(View.GONE);
		hintView.setText(R.string.mine_cellphone_done);
		return v;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	protected int getHintRes() {
		return 0;
	}

	@Override
	protected int getEmptyRes() {
		return 0;
	}
}
