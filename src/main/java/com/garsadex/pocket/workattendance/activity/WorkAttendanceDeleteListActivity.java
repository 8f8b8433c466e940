/*
 * Lists deleted attendance groups and lets the user view or restore them. onCreate builds the
 * title bar and a name-only list, then load fetches the deleted groups and show copies them into
 * the adapter. The items list is the source of truth, and adapter rows are its names in the same
 * order, so a list position indexes items directly. A tap opens the group's records with the
 * deleted flag set. A long press opens the restore screen for a result, and the returned server id
 * is removed locally without reloading.
 */
package com.garsadex.pocket.workattendance.activity;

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
import com.garsadex.pocket.mine.activity.RestoreWorkAttendanceActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workattendance.model.AttendanceItem;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已删除的考勤组：点一项查看它的记录，长按恢复
 */
public class WorkAttendanceDeleteListActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Request code for the restore screen, checked in onActivityResult.
	 */
	static final int REQUEST_RESTORE = 1;

	/**
	 * Deleted groups in display order; changed only on the UI thread, by load's callback and
	 * onActivityResult.
	 */
	private final List<AttendanceItem> items = new ArrayList<AttendanceItem>();
	/**
	 * Holds only the names of items, rebuilt by show.
	 */
	private ArrayAdapter<String> adapter;
	private TextView emptyView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workattendance_delete_list);
		TitleBar.createTitleWithListener(this, R.string.wa_deleted_title, this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker);
		emptyView = (TextView) findViewById(R.id.wa_deleted_empty);
		ListView list = (ListView) findViewById(android.R.id.list);
		// The adapter gets its own empty list, so adapter.clear in show never touches items.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		load();
	}

	private void load() {
		// Fetches once with the arguments 0L and 100. All handling is posted with runOnUiThread
		// because it touches views and items.
		AttendanceRecordUtils.loadDeletedItems(0L, 100, new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Drops the result if the screen is closing, so a closing activity's views
						// are not updated.
						if (isFinishing()) {
							return;
						}
						// On failure the current items and rows stay as they are; only the empty
						// label shows the error text.
						if (result.isError) {
							emptyView.setText(R.string.data_load_failed);
							return;
						}
						// Clearing first makes a reload replace the list instead of appending to
						// it. A null result list leaves items empty, so show displays the no-data
						// text.
						items.clear();
						if (result.list != null) {
							// Assumes result.list holds AttendanceItem objects, hence the
							// unchecked cast.
							items.addAll((List<AttendanceItem>) result.list);
						}
						show();
					}
				});
			}
		});
	}

	/**
	 * Rebuilds the rows from items in order, so row i is items.get(i), which both click handlers
	 * rely on. The empty label gets the no-data text only when items is empty and is cleared
	 * otherwise.
	 */
	private void show() {
		adapter.clear();
		for (AttendanceItem item : items) {
			adapter.add(item.name);
		}
		adapter.notifyDataSetChanged();
		emptyView.setText(items.isEmpty() ? getString(R.string.no_workattendance_date) : "");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AttendanceItem item = items.get(position);
		Intent intent = new Intent(this, WorkAttendanceRecordActivity.class);
		intent.putExtra("serverid", item.serverId);
		intent.putExtra("groupname", item.name);
		// Opens the record screen in deleted mode, keyed by server id and group name.
		intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, true);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, RestoreWorkAttendanceActivity.class);
		// Sends only the server id; the restore screen returns it under the same extra key.
		intent.putExtra(RestoreWorkAttendanceActivity.serverIdExtra, items.get(position).serverId);
		startActivityForResult(intent, REQUEST_RESTORE);
		// Returning true consumes the long press, so the same touch does not also fire
		// onItemClick.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled restore, or one with no data, leaves the list unchanged.
		if (requestCode == REQUEST_RESTORE && resultCode == RESULT_OK && data != null) {
			// -1 is the default when the extra is missing; then nothing is removed unless some
			// group has server id -1.
			long restored = data.getLongExtra(RestoreWorkAttendanceActivity.serverIdExtra, -1);
			// Removes only the first matching group. The break stops the loop right after remove,
			// so the shifted indices are never read.
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).serverId == restored) {
					items.remove(i);
					break;
				}
			}
			// Refreshes the rows and the empty label; for example, restoring the only group shows
			// the no-data text.
			show();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks come from the title bar registered in onCreate, so they close the screen.
		finish();
	}
}
