/*
 * Personal version of the account screen: supplies the title, the log tag and the item labels, and
 * makes isServiceInUse return false.
 */
package com.garsadex.pocket.store.activity;

import com.garsadex.natgas.R;

/**
 * 个人账户:在用服务和历史购买
 */
public class PersonalAccountActivity extends BaseAccountActivity {
	@Override
	protected String getTitleText() {
		return getString(R.string.personal_account);
	}

	@Override
	protected String getLogTag() {
		return "PersonalAccountActivity";
	}

	@Override
	protected void onExtraSetup() {
		serviceInUseItem.setName(R.string.product_in_use_title);
		historyItem.setName(R.string.history_of_buy);
		billSettingItem.setName(R.string.store_bill_setting);
	}

	/**
	 * 个人账户看到的是公司在用的服务，没有管理权限
	 */
	@Override
	protected boolean isServiceInUse() {
		return false;
	}
}
