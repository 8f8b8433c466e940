/*
 * Builds a titleless dialog from the shared form layout, with its title view hidden, a replaceable
 * content group and two buttons that each close the dialog. Callers fill the content with
 * setContentLayout and can hide either button.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 内容区加确定、取消两个按钮的对话框：子类用setContentLayout放入内容，两个按钮默认都关闭对话框
 */
public class BaseOkCancelDialog extends Dialog {

	private final ViewGroup contentView;
	private final TextView cancelButton;
	private final TextView okButton;

	public BaseOkCancelDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View root = LayoutInflater.from(context).inflate(R.layout.dialog_base_form, null);
		// The title is hidden for good, because this class keeps no reference to show it again.
		root.findViewById(R.id.base_form_dialog_title).setVisibility(View.GONE);
		contentView = (ViewGroup) root.findViewById(R.id.base_form_dialog_content);
		cancelButton = (TextView) root.findViewById(R.id.base_form_dialog_cancel);
		okButton = (TextView) root.findViewById(R.id.base_form_dialog_confirm);
		View.OnClickListener close = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		// Both buttons share one closing listener and this class offers no way to replace it.
		cancelButton.setOnClickListener(close);
		okButton.setOnClickListener(close);
		setContentView(root);
	}

	public void setCancelButtonVisibility(int visibility) {
		cancelButton.setVisibility(visibility);
	}

	public void setOkButtonVisibility(int visibility) {
		okButton.setVisibility(visibility);
	}

	/** 用给定布局替换内容区，之后可用findViewById找到其中的控件 */
	public void setContentLayout(int layoutId) {
		// Removing the old views first leaves only the newly inflated layout after each call.
		contentView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, contentView, true);
	}
}
