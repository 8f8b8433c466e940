package com.garsadex.pocket.mine.activity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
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
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 找回数据：已删除的客户（本地库里 is_delete 为 YES 的客户），点一项进入 RestoreCustomerActivity 重新指定跟进人
 */
public class DeletedCustomerListActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int REQUEST_RESTORE = 1;

	private final List<Customer> customers = new ArrayList<Customer>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleted_list);
		TitleBar.createTitleWithListener(this, R.string.mine_customers_deleted, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		ListView listView = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.deleted_empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		load();
	}

	private void load() {
		customers.clear();
		names.clear();
		try {
			List<Customer> rows = DaoProvider.getDao(Customer.class).queryBuilder().where()
					.eq("is_delete", IsDelete.YES).query();
			for (Customer c : rows) {
				customers.add(c);
				names.add(c.name);
			}
		} catch (SQLException e) {
			AppLogger.log("DeletedCustomerListActivity", "db error: " + e);
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Customer c = customers.get(position);
		Intent i = new Intent(this, RestoreCustomerActivity.class);
		i.putExtra("extra_customer_sid_to_restore", c.serverId);
		i.putExtra("extra_customer_with_followmen", true);
		i.putExtra("extra_customer_name", c.name);
		i.putExtra("extra_title", getString(R.string.restore_the_customer_title));
		startActivityForResult(i, REQUEST_RESTORE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_RESTORE && resultCode == RESULT_OK) {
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
