/*
 * Builds a note from the typed text plus the location and picture JSON passed in, stores it
 * locally as SENDING, and sends it to the server on a worker thread. The pendingNote and sending
 * fields link repeated taps: only one send runs at a time. A retry after a failure reuses the same
 * local row instead of inserting another. The result returns on the UI thread and either shows the
 * error or closes with RESULT_OK.
 */
package com.garsadex.pocket.notepad.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.notepad.pojo.Note;
import com.garsadex.pocket.notepad.service.NoteService;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;

/**
 * 新建记事: 正文(text_content 预填)、位置(extra_location)、图片(extra_picture_jsons),
 * 属于会话 extra_gid。先存到本地再发出, 成功后返回 RESULT_OK。
 */
public class NoteNewActivity extends BaseFragmentActivity {

	private EditText contentEdit;
	private long gid;
	private String location;
	private ArrayList<String> pictureJsons;
	/**
	 * Created on the first save and kept after a failed send, so a retry updates the same row.
	 */
	private Note pendingNote;
	/**
	 * True while a send is in flight; save ignores taps until the callback clears it.
	 */
	private boolean sending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note_new);
		TitleBar.createTitleWithListener(this, R.string.note_new_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					save();
				}
			}
		}, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.note_save);
		contentEdit = (EditText) findViewById(R.id.edit_note_content);
		gid = getIntent().getLongExtra("extra_gid", 0);
		location = getIntent().getStringExtra("extra_location");
		pictureJsons = getIntent().getStringArrayListExtra("extra_picture_jsons");
		contentEdit.setText(getIntent().getStringExtra("text_content"));
		TextView extraText = (TextView) findViewById(R.id.txt_note_extra);
		int pictures = pictureJsons == null ? 0 : pictureJsons.size();
		// Shows the picture count and the location, using an empty string when no location was
		// passed.
		extraText.setText(getString(R.string.note_extra, pictures, location == null ? "" : location));
	}

	/** 正文和图片不能都为空 */
	private void save() {
		if (sending) {
			return;
		}
		String content = contentEdit.getText().toString().trim();
		// Whitespace-only text counts as empty, so a note needs either text or at least one
		// picture.
		if (content.length() == 0 && (pictureJsons == null || pictureJsons.isEmpty())) {
			showToastRes(R.string.please_enter_content);
			return;
		}
		final boolean isNew = pendingNote == null;
		if (isNew) {
			pendingNote = new Note();
		}
		final Note note = pendingNote;
		note.gid = gid;
		note.content = content;
		note.location = location;
		// One picture JSON per line; two entries a and b become "a\nb".
		note.pictureJsons = pictureJsons == null ? null : TextUtils.join("\n", pictureJsons);
		note.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
		note.createdTime = System.currentTimeMillis();
		note.sendStatus = SendStatus.SENDING;
		final NoteService service = new NoteService();
		if (isNew) {
			// Only the first attempt inserts. update with id 0 creates the row and stores the
			// generated id on note, and send later uses that id to update the same row.
			service.update(note, 0);
		}
		sending = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				service.send(note, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Cleared before the finishing check, so the flag is reset on
								// every outcome.
								sending = false;
								if (isFinishing()) {
									return;
								}
								if (result.isError) {
									labelHelper.showError(NoteNewActivity.this, result.errorCode);
								} else {
									setResult(RESULT_OK);
									finish();
								}
							}
						});
					}
				});
			}
		}, "note-send").start();
	}
}
