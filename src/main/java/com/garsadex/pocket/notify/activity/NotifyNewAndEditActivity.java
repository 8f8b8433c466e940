/*
 * Writes a new notification or re-edits one loaded from the local database. It collects receivers,
 * title, rich body, a vote id and a question, with one expiry time shared by vote and question.
 * readIntent picks the starting data: an edited notification; otherwise receivers from the intent;
 * otherwise the saved draft. Vote and question editors report back through onActivityResult, and
 * showTargets redraws the summary lines after each change. send() passes the filled Notification
 * to NotifyService, and finish() saves or clears the single draft slot for a new notification that
 * was not sent.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.notify.dao.NotifyDao;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.pojo.NotifyDraft;
import com.garsadex.pocket.notify.richtext.NotifyRichEditText;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 写通知(或重新编辑): 接收人(extras "target" 群组、"target_contact" 联系人)、标题、正文、
 * 投票(NotifyAddVoteActivity)、问答(NotifyAddQuestionActivity)。
 * "notify_id" 为本地编号(发送失败后重新编辑), "sid" 为服务器编号(撤回后编辑)。
 * 没发出就返回时, 有内容则存为草稿(个人配置 NOTIFY_DRAFT)。
 */
public class NotifyNewAndEditActivity extends BaseFragmentActivity {

	private static final int REQUEST_VOTE = 1;
	private static final int REQUEST_QUESTION = 2;

	private EditText titleEdit;
	private NotifyRichEditText contentEdit;
	private TextView receiverText;
	private TextView voteText;
	private TextView questionText;

	/**
	 * Non-null when re-editing. send reuses this object, and no draft is ever written for it.
	 */
	private Notification editing;
	private List<Long> targetPids = new ArrayList<Long>();
	private List<Long> targetGids = new ArrayList<Long>();
	/**
	 * Names come only from intent targets. Ids added from an edited notification or a draft bring
	 * no names, so showTargets falls back to a count.
	 */
	private List<String> targetNames = new ArrayList<String>();
	private long voteId;
	private String question;
	/**
	 * Shared by vote and question, so whichever editor returns last sets the deadline for both.
	 */
	private long expireTime;
	/**
	 * Set only after a successful send, so finish() does not store a draft.
	 */
	private boolean sent;
	/**
	 * Records that a draft was restored, so emptying the form clears it on exit.
	 */
	private boolean draftLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_new_and_edit);
		TitleBar.createTitleWithListener(this, R.string.notice_new_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					send();
				}
			}
		}, TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.notice_send);
		titleEdit = (EditText) findViewById(R.id.edit_notify_title);
		contentEdit = (NotifyRichEditText) findViewById(R.id.edit_notify_content);
		receiverText = (TextView) findViewById(R.id.txt_notify_receivers);
		voteText = (TextView) findViewById(R.id.txt_notify_add_vote);
		questionText = (TextView) findViewById(R.id.txt_notify_add_question);
		voteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(NotifyNewAndEditActivity.this, NotifyAddVoteActivity.class);
				// An existing vote opens in edit mode with its id; otherwise the editor starts
				// blank.
				if (voteId > 0) {
					it.putExtra("editState", NotifyAddVoteActivity.EditState.EDIT);
					it.putExtra("voteId", voteId);
				}
				it.putExtra("expire", expireTime);
				startActivityForResult(it, REQUEST_VOTE);
			}
		});
		questionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(NotifyNewAndEditActivity.this, NotifyAddQuestionActivity.class);
				it.putExtra("key_question", question);
				it.putExtra("key_expire", expireTime);
				startActivityForResult(it, REQUEST_QUESTION);
			}
		});
		readIntent(getIntent());
		showTargets();
	}

	private void readIntent(Intent intent) {
		ArrayList<Group> groups = intent.getParcelableArrayListExtra("target");
		ArrayList<Contact> contacts = intent.getParcelableArrayListExtra("target_contact");
		addTargets(groups, contacts);
		// A database error leaves editing null, and the code then falls through to the draft
		// check.
		try {
			long localId = intent.getLongExtra("notify_id", -1);
			long sid = intent.getLongExtra("sid", -1);
			// The local id takes priority over the server id when both are given.
			if (localId > 0) {
				editing = NotifyDao.INSTANCE.queryById(localId);
			} else if (sid > 0) {
				editing = NotifyDao.INSTANCE.queryBySid(sid);
			}
		} catch (SQLException e) {
			AppLogger.error("NotifyNewAndEditActivity", e);
		}
		if (editing != null) {
			titleEdit.setText(editing.title);
			contentEdit.setText(editing.content);
			if (editing.targetPids != null) {
				// Targets of the edited notification are appended to any that came in the intent.
				targetPids.addAll(editing.targetPids);
			}
			if (editing.targetGids != null) {
				targetGids.addAll(editing.targetGids);
			}
			voteId = parseVoteId(editing.jsonVote);
			question = editing.question;
			expireTime = editing.expireTime;
		} else if (targetPids.isEmpty() && targetGids.isEmpty()) {
			loadDraft();
		}
	}

	private void addTargets(List<Group> groups, List<Contact> contacts) {
		if (groups != null) {
			for (Group g : groups) {
				// Duplicate server ids are skipped, which keeps the name list in step with the ids
				// added.
				if (!targetGids.contains(g.serverId)) {
					targetGids.add(g.serverId);
					targetNames.add(g.name);
				}
			}
		}
		if (contacts != null) {
			for (Contact c : contacts) {
				if (!targetPids.contains(c.serverId)) {
					targetPids.add(c.serverId);
					targetNames.add(c.name);
				}
			}
		}
	}

	private void showTargets() {
		int count = targetPids.size() + targetGids.size();
		// With no names known, the receiver count is shown instead, e.g. 3 when a draft restored
		// two people and one group.
		receiverText.setText(targetNames.isEmpty() ? getString(R.string.notice_receiver_count, count)
				: TextUtils.join("、", targetNames));
		voteText.setText(voteId > 0 ? R.string.notice_vote_added : R.string.notice_add_vote);
		questionText.setText(TextUtils.isEmpty(question) ? getString(R.string.notice_add_question) : question);
	}

	private static long parseVoteId(String json) {
		try {
			// The vote id is kept as decimal text; blank or non-numeric text gives 0, meaning no
			// vote.
			return TextUtils.isEmpty(json) ? 0 : Long.parseLong(json.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled editor changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_VOTE) {
			if (data.getBooleanExtra("isDelete", false)) {
				voteId = 0;
			} else {
				// Missing extras keep the current values.
				voteId = data.getLongExtra("voteId", voteId);
				expireTime = data.getLongExtra("expire", expireTime);
			}
		} else if (requestCode == REQUEST_QUESTION) {
			if (data.getBooleanExtra("key_is_delete", false)) {
				question = null;
			} else {
				question = data.getStringExtra("key_question");
				expireTime = data.getLongExtra("key_expire", expireTime);
			}
		}
		showTargets();
	}

	/** 正文不能为空, 至少一个接收人 */
	private void send() {
		// The body is trimmed, so a body of only whitespace counts as empty; the title may be
		// empty.
		String content = contentEdit.getRichText().trim();
		if (content.length() == 0) {
			showToastRes(R.string.please_enter_content);
			return;
		}
		if (targetPids.isEmpty() && targetGids.isEmpty()) {
			showToastRes(R.string.notice_receiver_empty);
			return;
		}
		// Reusing the edited object keeps the other fields it already carries, such as its ids.
		Notification n = editing != null ? editing : new Notification();
		n.title = titleEdit.getText().toString().trim();
		n.content = content;
		// The activity's own lists are assigned, not copied.
		n.targetPids = targetPids;
		n.targetGids = targetGids;
		n.jsonVote = voteId > 0 ? String.valueOf(voteId) : null;
		n.question = question;
		n.expireTime = expireTime;
		try {
			// Only a SQLException counts as failure here; the screen then stays open with its
			// content.
			new NotifyService().send(n);
		} catch (SQLException e) {
			AppLogger.error("NotifyNewAndEditActivity", e);
			showToastRes(R.string.notice_save_failed);
			return;
		}
		sent = true;
		// A new notification clears the draft slot after sending; re-editing leaves any draft
		// alone.
		if (editing == null) {
			saveDraft(null);
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void finish() {
		// Only an unsent new notification touches the draft. A body or title saves one, and an
		// empty form clears a draft that was loaded. Receivers, a vote or a question alone do not
		// trigger a save.
		if (!sent && editing == null) {
			String content = contentEdit.getRichText().trim();
			String title = titleEdit.getText().toString().trim();
			if (content.length() > 0 || title.length() > 0) {
				NotifyDraft draft = new NotifyDraft();
				draft.title = title;
				draft.content = content;
				draft.targetPids = targetPids;
				draft.targetGids = targetGids;
				draft.jsonVote = voteId > 0 ? String.valueOf(voteId) : null;
				draft.question = question;
				draft.expireTime = expireTime;
				saveDraft(draft);
			} else if (draftLoaded) {
				saveDraft(null);
			}
		}
		super.finish();
	}

	private void loadDraft() {
		PersonalConfigure c = PersonalConfigureService.get(ConfigureModule.NOTIFY_DRAFT, "");
		// No stored entry or no JSON leaves the form empty.
		if (c == null || c.configureJson == null) {
			return;
		}
		try {
			NotifyDraft d = new Gson().fromJson(c.configureJson, NotifyDraft.class);
			// Gson returns null for a stored JSON null, which is how a cleared draft reads back.
			if (d != null) {
				draftLoaded = true;
				titleEdit.setText(d.title);
				contentEdit.setText(d.content);
				if (d.targetPids != null) {
					targetPids.addAll(d.targetPids);
				}
				if (d.targetGids != null) {
					targetGids.addAll(d.targetGids);
				}
				voteId = parseVoteId(d.jsonVote);
				question = d.question;
				expireTime = d.expireTime;
			}
		} catch (JsonSyntaxException e) {
			AppLogger.error("NotifyNewAndEditActivity", e);
		}
	}

	/** 草稿为 null 时清除(存 JSON null, 列表页据此不再直接进入编辑) */
	private static void saveDraft(NotifyDraft draft) {
		try {
			PersonalConfigureService.save(ConfigureModule.NOTIFY_DRAFT, new Gson().toJson(draft), "");
		} catch (SQLException e) {
			AppLogger.error("NotifyNewAndEditActivity", e);
		}
	}
}
