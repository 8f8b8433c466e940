/*
 * Reuses the invoice confirmation dialog unchanged and passes the message straight through.
 */
package com.garsadex.pocket.store.widget;

import android.content.Context;

/**
 * 提交增值税发票申请前确认企业开票信息的对话框。
 */
public class DomainInfoDialog extends InvoiceDetailDialog {

	public DomainInfoDialog(Context context, CharSequence message) {
		super(context, message);
	}
}
