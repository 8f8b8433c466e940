/*
 * Supplies DeletedListActivity with sales opportunities deleted on the server, labelled by their
 * content. A click opens SalesDeleteDetailActivity with the whole object passed as a Parcelable. A
 * long press overrides the default and opens RestoreSalesActivity with the server id and content.
 */
package com.garsadex.pocket.mine.activity;

import android.content.Intent;
import android.os.Parcelable;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.subscribe.model.CdaProtobufNet;

/**
 * 找回数据：企业已删除的销售机会（在服务端），点一项进入 SalesDeleteDetailActivity，长按进入 RestoreSalesActivity
 */
public class DeletedSalesListActivity extends DeletedListActivity<SalesOpp> {

	@Override
	int titleRes() {
		return R.string.mine_sales_deleted;
	}

	@Override
	void loadDeleted(ResultCallback callback) {
		CdaProtobufNet.getDeletedList(CdaProtobufNet.KIND_SALES_OPP, callback);
	}

	@Override
	String nameOf(SalesOpp o) {
		return o.content;
	}

	@Override
	Intent openIntent(SalesOpp o) {
		Intent i = new Intent(this, SalesDeleteDetailActivity.class);
		// SalesDeleteDetailActivity 以 Parcelable 读出 customer_obj
		i.putExtra("customer_obj", (Parcelable) o);
		// An opportunity with no customer sends a null customer name instead of failing.
		i.putExtra("data", o.customer == null ? null : o.customer.name);
		return i;
	}

	@Override
	Intent restoreIntent(SalesOpp o) {
		Intent i = new Intent(this, RestoreSalesActivity.class);
		i.putExtra("extra_customer_sid_to_restore", o.serverId);
		i.putExtra("extra_customer_name", o.content);
		return i;
	}
}
