package com.garsadex.pocket.mine.activity;

import android.content.Intent;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.pojo.Customer;

/**
 * 找回数据：已删除的客户（本地库里 is_delete 为 YES 的客户），点一项进入 RestoreCustomerActivity 重新指定跟进人
 */
public class DeletedCustomerListActivity extends DeletedListActivity<Customer> {

	@Override
	int titleRes() {
		return R.string.mine_customers_deleted;
	}

	@Override
	Class<Customer> rowClass() {
		return Customer.class;
	}

	@Override
	String nameOf(Customer c) {
		return c.name;
	}

	@Override
	Intent openIntent(Customer c) {
		Intent i = new Intent(this, RestoreCustomerActivity.class);
		i.putExtra("extra_customer_sid_to_restore", c.serverId);
		i.putExtra("extra_customer_with_followmen", true);
		i.putExtra("extra_customer_name", c.name);
		i.putExtra("extra_title", getString(R.string.restore_the_customer_title));
		return i;
	}
}
