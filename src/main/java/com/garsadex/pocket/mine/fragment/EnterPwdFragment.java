/*
 * First step of the flow built on ValidationFragment: the shared single-input layout gets a masked
 * password field and its own hint text, and an empty entry is refused with the old-password
 * message.
 */
package com.garsadex.pocket.mine.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;

/**
 * 第一步：输入登录密码
 */
public class EnterPwdFragment extends ValidationFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Runs after super.onCreateView, which is what assigns inputView and hintView.
		inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		hintView.setText(R.string.mine_cellphone_pwd_hint);
		return v;
	}

	@Override
	protected int getHintRes() {
		return R.string.mine_login_password;
	}

	@Override
	protected int getEmptyRes() {
		return R.string.mine_old_password_empty;
	}
}
