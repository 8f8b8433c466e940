/*
 * Base list screen for rows deleted on the server; subclasses supply the title, the fetch, the
 * display name and the pages to open. onCreate binds an ArrayAdapter to names and calls load,
 * which fetches on a new thread and passes the result to show on the UI thread. show rebuilds rows
 * and names together, so one list position indexes both. Clicks and long presses open a page for
 * result, and a RESULT_OK return starts a fresh load.
 */
package com.garsadex.pocket.mine.activity;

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
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.ui.common.TitleBar;

/**
 * 找回数据的列表页：服务端企业已删除的行以名称列出，点一项（或长按恢复）打开的页面返回 RESULT_OK 时重新取
 */
public abstract class DeletedListActivity<T> extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * One request code serves both click and long-press launches, so onActivityResult handles
	 * their results the same way.
	 */
	private static final int REQUEST_OPEN = 1;

	/**
	 * rows and names always have the same length and order: names backs the adapter, and rows
	 * gives the object behind a clicked position.
	 */
	private final List<T> rows = new ArrayList<T>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;

	/** 页面标题 */
	abstract int titleRes();

	/** 从服务端取已删除的行，结果的 list 为这些行（在调用线程上回调） */
	abstract void loadDeleted(ResultCallback callback);

	/** 一行在列表中显示的名称 */
	abstract String nameOf(T row);

	/** 点一项时打开的页面 */
	abstract Intent openIntent(T row);

	/** 长按一项时打开的恢复页面，默认同点一项 */
	Intent restoreIntent(T row) {
		return openIntent(row);
	}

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
		listView.setOnItemLongClickListener(this);
		load();
	}

	/**
	 * Each call starts a new thread. The callback may run on that thread, so the result is posted
	 * to the UI thread before views or the adapter's list are touched.
	 */
	private void load() {
		new Thread() {
			@Override
			public void run() {
				loadDeleted(new ResultCallback() {
					@Override
					public <D> void onResult(final CallbackResult<D> result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								show(result);
							}
						});
					}
				});
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void show(ResultCallback.CallbackResult<?> result) {
		// Both lists are cleared before the error check, so a failed reload empties the list
		// instead of keeping stale rows.
		rows.clear();
		names.clear();
		if (!result.isError) {
			for (T row : (List<T>) result.list) {
				rows.add(row);
				names.add(nameOf(row));
			}
		}
		adapter.notifyDataSetChanged();
		// The text says either that loading failed or that nothing is deleted, and it shows only
		// while no names are listed. For example, an error leaves names empty, so the failure
		// message appears.
		emptyText.setText(result.isError ? R.string.data_load_failed : R.string.mine_deleted_empty);
		emptyText.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position is the adapter index, and it matches rows because show fills both lists in
		// step.
		startActivityForResult(openIntent(rows.get(position)), REQUEST_OPEN);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		startActivityForResult(restoreIntent(rows.get(position)), REQUEST_OPEN);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from a page opened here reloads the list; any other result leaves the
		// current rows as they are.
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
