/*
 * Untitled dialog that shows a message with a positive and a negative button; the caller attaches
 * the listener for each.
 */
package com.garsadex.pocket.store.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garsadex.natgas.R;

/**
 * 提交发票申请前确认开票信息的对话框：显示信息，“修改”与“确定”两个按钮。
 */
public class InvoiceDetailDialog extends Dialog {

	public InvoiceDetailDialog(Context context, CharSequence message) {
		super(context);
		// The no-title feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_dialog_invoice_confirm);
		((TextView) findViewById(R.id.store_confirm_message)).setText(message);
	}

	public void setOnPositiveClickListener(View.OnClickListener listener) {
		// Each call replaces the button's listener. A click does not dismiss the dialog unless the
		// listener does.
		findViewById(R.id.store_confirm_positive).setOnClickListener(listener);
	}

	public void setOnNegativeClickListener(View.OnClickListener listener) {
		findViewById(R.id.store_confirm_negative).setOnClickListener(listener);
	}
}
