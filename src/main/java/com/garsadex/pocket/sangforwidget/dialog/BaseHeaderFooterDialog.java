/*
 * Builds a titleless dialog from the shared form layout and splits it into three parts: the title
 * view as the header, the content group, and the confirm button's parent as the footer. Both
 * buttons just close the dialog. Callers put their content in with setContentLayout and can hide
 * the header or footer or restyle the whole root.
 */
package com.garsadex.pocket.sangforwidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garsadex.natgas.R;

/**
 * 标题栏、内容区、底部按钮栏三段式的对话框：子类用setContentLayout放入内容，
 * 可分别隐藏标题栏与按钮栏，并设置整个对话框的背景
 */
public class BaseHeaderFooterDialog extends Dialog {

	private final View rootView;
	private final View headerView;
	private final ViewGroup contentView;
	private final View footerView;

	public BaseHeaderFooterDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootView = LayoutInflater.from(context).inflate(R.layout.dialog_base_form, null);
		headerView = rootView.findViewById(R.id.base_form_dialog_title);
		contentView = (ViewGroup) rootView.findViewById(R.id.base_form_dialog_content);
		// The footer is whatever view holds the confirm button, so hiding it hides that parent
		// together with all of its children.
		footerView = (View) rootView.findViewById(R.id.base_form_dialog_confirm).getParent();
		View.OnClickListener close = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		// One shared listener, so cancel and confirm behave the same and neither can be told
		// apart.
		rootView.findViewById(R.id.base_form_dialog_cancel).setOnClickListener(close);
		rootView.findViewById(R.id.base_form_dialog_confirm).setOnClickListener(close);
		setContentView(rootView);
	}

	public void setHeaderVisibility(int visibility) {
		headerView.setVisibility(visibility);
	}

	public void setFooterVisibility(int visibility) {
		footerView.setVisibility(visibility);
	}

	/** 用给定布局替换内容区，之后可用findViewById找到其中的控件 */
	public void setContentLayout(int layoutId) {
		// Clearing first means repeated calls leave only the newly inflated layout, and attaching
		// on inflate puts it straight into the content group.
		contentView.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, contentView, true);
	}

	public void setBackgroundColor(int color) {
		rootView.setBackgroundColor(color);
	}

	public void setBackgroundResource(int resId) {
		rootView.setBackgroundResource(resId);
	}
}
