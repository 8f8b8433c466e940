package com.garsadex.pocket.store.entity;

/**
 * 普通发票的开票信息：抬头
 */
public class InvoiceDetail extends InvoiceDetailBase {

	public String title;

	@Override
	public boolean isValid() {
		return super.isValid() && notEmpty(title);
	}
}
