/*
 * Base for each step of the flow: inflates one shared layout with an input and a hint text and
 * exposes both to subclasses. Subclasses call super.onCreateView first and then adjust the views.
 * The host activity uses validate and getInput to check and read the entry.
 */
package com.garsadex.pocket.mine.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;

/**
 * 修改绑定手机的一步：一个输入框，validate 检查输入，getInput 取输入
 */
public abstract class ValidationFragment extends Fragment {

	/**
	 * Both views are null before onCreateView, which is why getInput and the dismiss callback
	 * check for null.
	 */
	protected EditText inputView;
	protected TextView hintView;

	/** 输入框的提示 */
	protected abstract int getHintRes();

	/** 输入为空时的提示 */
	protected abstract int getEmptyRes();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cellphone_step, container, false);
		inputView = (EditText) v.findViewById(R.id.step_input);
		hintView = (TextView) v.findViewById(R.id.step_hint);
		// Zero means no placeholder; SuccessFragment returns it.
		if (getHintRes() != 0) {
			inputView.setHint(getHintRes());
		}
		return v;
	}

	/** 输入不能为空 */
	public boolean validate() {
		// Whitespace-only input counts as empty because getInput trims it. When the fragment is
		// detached the toast is skipped, but false is still returned.
		if (TextUtils.isEmpty(getInput())) {
			if (getActivity() != null) {
				Toast.makeText(getActivity(), getEmptyRes(), Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	public String getInput() {
		// Returns null before the view exists, otherwise the trimmed text, so "  123 " gives
		// "123".
		return inputView == null ? null : inputView.getText().toString().trim();
	}

	/** 出错提示关掉后：选中输入框以便重新输入 */
	public DialogInterface.OnDismissListener getDialogCallback() {
		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (inputView != null) {
					// Focus comes first so that the selection lands in the field and new typing
					// replaces the rejected entry.
					inputView.requestFocus();
					inputView.selectAll();
				}
			}
		};
	}
}
