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
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 找回数据的列表页：本地库里 is_delete 为 YES 的行以名称列出，点一项打开的页面返回 RESULT_OK 时重新读出
 */
public abstract class DeletedListActivity<T> extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final int REQUEST_OPEN = 1;

	private final List<T> rows = new ArrayList<T>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	/** 页面标题 */
	abstract int titleRes();

	/** 行所在的表 */
	abstract Class<T> rowClass();

	/** 读出的一行在列表中显示的名称（需要时先解包） */
	abstract String nameOf(T row);

	/** 点一项时打开的页面 */
	abstract Intent openIntent(T row);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deleted_list);
		TitleBar.createTitleWithListener(this, titleRes(), this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker);
		ListView listView = (ListView) findViewById(android.R.id.list);
		emptyText = (TextView) findViewById(R.id.deleted_empty);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		load();
	}

	private void load() {
		rows.clear();
		names.clear();
		try {
			List<T> found = DaoProvider.getDao(rowClass()).queryBuilder().where()
					.eq("is_delete", IsDelete.YES).query();
			for (T row : found) {
				String name = nameOf(row);
				rows.add(row);
				names.add(name);
			}
		} catch (SQLException e) {
			AppLogger.log(getClass().getSimpleName(), "db error: " + e);
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivityForResult(openIntent(rows.get(position)), REQUEST_OPEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_OPEN && resultCode == RESULT_OK) {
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
