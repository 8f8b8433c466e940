package com.garsadex.pocket.store.entity;

/**
 * 增值税发票的企业开票信息：单位名称、纳税人识别号、开户行与账号
 */
public class DomainInfo extends InvoiceDetailBase {

	public String companyName;
	public String taxNumber;
	public String bank;
	public String bankAccount;

	@Override
	public boolean isValid() {
		return super.isValid() && notEmpty(companyName) && notEmpty(taxNumber) && notEmpty(bank) && notEmpty(bankAccount);
	}
}
