package com.garsadex.pocket.mine.activity;

import java.sql.SQLException;

import android.content.Intent;
import android.os.Parcelable;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;

/**
 * 找回数据：已删除的销售机会（本地库里 is_delete 为 YES 的），点一项进入 SalesDeleteDetailActivity
 */
public class DeletedSalesListActivity extends DeletedListActivity<SalesOpp> {

	@Override
	int titleRes() {
		return R.string.mine_sales_deleted;
	}

	@Override
	Class<SalesOpp> rowClass() {
		return SalesOpp.class;
	}

	@Override
	String nameOf(SalesOpp o) {
		o.unpack();
		return o.content;
	}

	@Override
	Intent openIntent(SalesOpp o) {
		Intent i = new Intent(this, SalesDeleteDetailActivity.class);
		// SalesDeleteDetailActivity 以 Parcelable 读出 customer_obj
		i.putExtra("customer_obj", (Parcelable) o);
		i.putExtra("data", customerName(o.custSid));
		return i;
	}

	private String customerName(long custSid) {
		try {
			Customer c = DaoProvider.getDao(Customer.class).queryBuilder().where().eq("server_id", custSid)
					.queryForFirst();
			return c == null ? null : c.name;
		} catch (SQLException e) {
			AppLogger.log("DeletedSalesListActivity", "db error: " + e);
			return null;
		}
	}
}
