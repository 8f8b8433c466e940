/*
 * VAT invoice details read from the form by the keys in the base class. Valid only when the
 * shipping fields and all four company fields are non-blank.
 */
package com.garsadex.pocket.store.entity;

import com.garsadex.pocket.common.vo.form.FormValues;

/**
 * 增值税发票的企业开票信息：单位名称、纳税人识别号、开户行与账号
 */
public class DomainInfo extends InvoiceDetailBase {

	public String companyName;
	public String taxNumber;
	public String bank;
	public String bankAccount;

	public DomainInfo() {
	}

	/** 从开票信息表单（InvoiceSettingActivity 的增值税发票表单）取值 */
	public DomainInfo(FormValues values) {
		super(values);
		companyName = values.get(KEY_COMPANY_NAME);
		taxNumber = values.get(KEY_TAX_NUMBER);
		bank = values.get(KEY_BANK);
		bankAccount = values.get(KEY_BANK_ACCOUNT);
	}

	@Override
	public boolean isValid() {
		// A field that holds only whitespace counts as empty.
		return super.isValid() && notEmpty(companyName) && notEmpty(taxNumber) && notEmpty(bank) && notEmpty(bankAccount);
	}
}
