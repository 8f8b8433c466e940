/*
 * A TextFieldView under its own name for store pages; both constructors pass straight through and
 * add no behaviour.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garsadex.pocket.workflow.widget.TextFieldView;

/**
 * 订单页上的一行“名称：值”（产品名与单价）
 */
public class StoreTextFieldView extends TextFieldView {

	public StoreTextFieldView(Context context) {
		super(context);
	}

	public StoreTextFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
