/*
 * Serializable base for both invoice types. It holds the shipping fields and the form keys that
 * subclasses read. Its non-blank check is chained by each subclass through super.isValid().
 */
package com.garsadex.pocket.store.entity;

import com.garsadex.pocket.common.vo.form.FormValues;

import java.io.Serializable;

/**
 * 开票信息的公共部分：发票寄送的收件人、电话、地址
 */
public abstract class InvoiceDetailBase implements Serializable {

	public String receiver;
	public String phone;
	public String address;

	/** 开票信息表单项的键 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_COMPANY_NAME = "companyName";
	public static final String KEY_TAX_NUMBER = "taxNumber";
	public static final String KEY_BANK = "bank";
	public static final String KEY_BANK_ACCOUNT = "bankAccount";
	public static final String KEY_RECEIVER = "receiver";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_ADDRESS = "address";

	protected InvoiceDetailBase() {
	}

	/**
	 * A null values throws NullPointerException on the first get.
	 */
	protected InvoiceDetailBase(FormValues values) {
		receiver = values.get(KEY_RECEIVER);
		phone = values.get(KEY_PHONE);
		address = values.get(KEY_ADDRESS);
	}

	/**
	 * 收件信息填全了
	 */
	public boolean isValid() {
		return notEmpty(receiver) && notEmpty(phone) && notEmpty(address);
	}

	protected static boolean notEmpty(String s) {
		// Null and whitespace-only strings, such as "  ", both count as empty.
		return s != null && s.trim().length() > 0;
	}
}
