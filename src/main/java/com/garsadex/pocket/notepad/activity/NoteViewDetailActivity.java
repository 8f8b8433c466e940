/*
 * Shows one note's content and creation time. The note is fetched by server id through NoteService
 * on a worker thread and rendered on the UI thread; an error is shown through labelHelper instead.
 */
package com.garsadex.pocket.notepad.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notepad.service.NoteService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;

/**
 * 一条记事(extra_note_server_id)
 */
public class NoteViewDetailActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_detail);
		TitleBar.createTitleWithListener(this, R.string.note_detail_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn);
		final TextView contentText = (TextView) findViewById(R.id.txt_note_content);
		// 0 when the extra is missing, and that 0 is passed on to the lookup as is.
		final long serverId = getIntent().getLongExtra("extra_note_server_id", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// get answers from the local table when the note is there and asks the server only
				// otherwise, so this can finish without any network call.
				new NoteService().get(serverId, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Skips the update when the screen is already closing.
								if (isFinishing()) {
									return;
								}
								if (result.isError) {
									labelHelper.showError(NoteViewDetailActivity.this, result.errorCode);
									return;
								}
								Note note = (Note) result.data;
								// Null content shows as an empty string next to the formatted
								// time.
								contentText.setText(getString(R.string.note_detail_text, note.content == null ? "" : note.content,
										DateUtils.formatDateTime(note.createdTime)));
							}
						});
					}
				});
			}
		}, "note-detail").start();
	}
}
