package com.garsadex.pocket.store.entity;

import java.io.Serializable;

/**
 * 开票信息的公共部分：发票寄送的收件人、电话、地址
 */
public abstract class InvoiceDetailBase implements Serializable {

	public String receiver;
	public String phone;
	public String address;

	/**
	 * 收件信息填全了
	 */
	public boolean isValid() {
		return notEmpty(receiver) && notEmpty(phone) && notEmpty(address);
	}

	protected static boolean notEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}
}
