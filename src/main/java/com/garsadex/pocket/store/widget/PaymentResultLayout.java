/*
 * Vertical container that only inflates the payment result layout into itself; the screen that
 * uses it finds and fills the child views by id.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;

/**
 * 支付（或索取合同）结果页：状态、说明、提示与返回按钮，由使用的界面按 id 取出并填写
 */
public class PaymentResultLayout extends LinearLayout {

	public PaymentResultLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.store_payment_result, this, true);
	}
}
