/*
 * Supplies DeletedListActivity with customers deleted on the server. It fetches the customer kind
 * of deleted list, labels each row with the customer's name, and on click opens
 * RestoreCustomerActivity with the customer's server id, name and a restore title. Long press is
 * not overridden, so it opens the same restore page as a click.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.subscribe.model.CdaProtobufNet;

/**
 * 找回数据：企业已删除的客户（在服务端），点一项进入 RestoreCustomerActivity 重新指定跟进人
 */
public class DeletedCustomerListActivity extends DeletedListActivity<Customer> {

	@Override
	int titleRes() {
		return R.string.mine_customers_deleted;
	}

	@Override
	void loadDeleted(ResultCallback callback) {
		CdaProtobufNet.getDeletedList(CdaProtobufNet.KIND_CUSTOMER, callback);
	}

	@Override
	String nameOf(Customer c) {
		return c.name;
	}

	@Override
	Intent openIntent(Customer c) {
		Intent i = new Intent(this, RestoreCustomerActivity.class);
		i.putExtra("extra_customer_sid_to_restore", c.serverId);
		i.putExtra("extra_customer_name", c.name);
		i.putExtra("extra_title", getString(R.string.restore_the_customer_title));
		return i;
	}
}
