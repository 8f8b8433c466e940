package com.garsadex.pocket.mine.activity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 找回数据：已删除的销售机会（本地库里 is_delete 为 YES 的），点一项进入 SalesDeleteDetailActivity
 */
public class DeletedSalesListActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int REQUEST_DETAIL = 1;

	private final List<SalesOpp> opps = new ArrayList<SalesOpp>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleted_list);
		TitleBar.createTitleWithListener(this, R.string.mine_sales_deleted, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		ListView listView = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.deleted_empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		load();
	}

	private void load() {
		opps.clear();
		names.clear();
		try {
			List<SalesOpp> rows = DaoProvider.getDao(SalesOpp.class).queryBuilder().where()
					.eq("is_delete", IsDelete.YES).query();
			for (SalesOpp o : rows) {
				o.unpack();
				opps.add(o);
				names.add(o.content);
			}
		} catch (SQLException e) {
			AppLogger.log("DeletedSalesListActivity", "db error: " + e);
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SalesOpp o = opps.get(position);
		Intent i = new Intent(this, SalesDeleteDetailActivity.class);
		// SalesDeleteDetailActivity 以 Parcelable 读出 customer_obj
		i.putExtra("customer_obj", (Parcelable) o);
		i.putExtra("data", customerName(o.custSid));
		startActivityForResult(i, REQUEST_DETAIL);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DETAIL && resultCode == RESULT_OK) {
			load();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
