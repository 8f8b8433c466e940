/*
 * Lists the notes of one conversation. It shows the local table at once, then syncs from the
 * server on a worker thread and redraws from the local table when the sync ends. The notes list
 * and the adapter are kept in step, so a row position indexes both. Coming back from
 * NoteNewActivity with RESULT_OK also redraws from the local table.
 */
package com.garsadex.pocket.notepad.activity;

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
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notepad.service.NoteService;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 会话(extra_gid)的记事列表: 先显示本地的, 再从服务器同步; 点一条看详情, 右上角新建
 */
public class NotepadListActivity extends BaseFragmentActivity {

	private final NoteService service = new NoteService();
	/**
	 * Parallel to the adapter's strings: entry i backs list row i.
	 */
	private final List<Note> notes = new ArrayList<Note>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;
	private long gid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notepad_list);
		TitleBar.createTitleWithListener(this, R.string.note_list_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					Intent intent = new Intent(NotepadListActivity.this, NoteNewActivity.class);
					intent.putExtra("extra_gid", gid);
					startActivityForResult(intent, 1);
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.title_add);
		gid = getIntent().getLongExtra("extra_gid", 0);
		emptyText = (TextView) findViewById(R.id.txt_note_empty);
		ListView list = (ListView) findViewById(R.id.list_note);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Note note = notes.get(position);
				// Notes the server has not accepted keep serverId 0 and open nothing, since the
				// detail screen looks notes up by server id.
				if (note.serverId > 0) {
					Intent intent = new Intent(NotepadListActivity.this, NoteViewDetailActivity.class);
					intent.putExtra("extra_note_server_id", note.serverId);
					intent.putExtra("extra_gid", gid);
					startActivity(intent);
				}
			}
		});
		showLocal();
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.sync(gid, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									// Runs after success and after an error alike; after an error
									// the list just shows what was already stored.
									showLocal();
								}
							}
						});
					}
				});
			}
		}, "note-sync").start();
	}

	/**
	 * Rebuilds both notes and the adapter from the database, newest first. A query failure leaves
	 * the list empty and shows the empty text.
	 */
	private void showLocal() {
		notes.clear();
		try {
			notes.addAll(service.queryByGid(gid));
		} catch (SQLException e) {
			AppLogger.error("NotepadListActivity", e);
		}
		adapter.clear();
		for (Note n : notes) {
			// Rows show only the text; a note with null content appears as an empty row.
			adapter.add(n.content == null ? "" : n.content);
		}
		emptyText.setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted; only RESULT_OK triggers a reload.
		if (resultCode == RESULT_OK) {
			showLocal();
		}
	}
}
