/*
 * Ordinary invoice details: takes the title along with the shipping fields from the form. Valid
 * only when all four are non-blank.
 */
package com.garsadex.pocket.store.entity;

import com.garsadex.pocket.common.vo.form.FormValues;

/**
 * 普通发票的开票信息：抬头
 */
public class InvoiceDetail extends InvoiceDetailBase {

	public String title;

	public InvoiceDetail() {
	}

	/** 从开票信息表单（InvoiceSettingActivity 的普通发票表单）取值 */
	public InvoiceDetail(FormValues values) {
		super(values);
		title = values.get(KEY_TITLE);
	}

	@Override
	public boolean isValid() {
		return super.isValid() && notEmpty(title);
	}
}
