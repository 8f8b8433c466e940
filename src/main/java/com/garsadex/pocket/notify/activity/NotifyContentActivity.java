/*
 * Shows one notification fetched by its "serverid" extra, then fills in receivers, rich body, an
 * optional vote and question, and the reply list. Loading runs load, then show, then loadVote and
 * loadReplies. Each async callback switches to the UI thread and mostly stops if the activity is
 * finishing. The notification field is the shared state: voting, answering, reply loading and
 * favorite toggling update it. finish() copies its complete, reply, read and favorite values into
 * the result for the list screen.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.notify.c.VoteManager;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.pojo.Vote;
import com.garsadex.pocket.notify.pojo.VoteItem;
import com.garsadex.pocket.notify.pojo.VoteType;
import com.garsadex.pocket.notify.richtext.NotifyRichTextView;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一条工作通知: 接收人、正文(富文本)、投票(单选或多选)、问答(各带截止时间)和回复。打开即标记为已读; 返回时把阅读数、回复数、
 * 收藏交给列表(serverid, is_complete, reply_num, read_num, is_favorite)。
 */
public class NotifyContentActivity extends BaseFragmentActivity {

	private final NotifyService notifyService = new NotifyService();
	private final VoteManager voteManager = new VoteManager();
	/**
	 * Comes from the intent; a value of 0 or less ends the activity before anything loads.
	 */
	private long serverId;
	/**
	 * Stays null until load() succeeds; toggleFavorite and finish check it, so a result is only
	 * returned after a successful load.
	 */
	private Notification notification;
	/**
	 * Stays null until the vote arrives, and castVote does nothing before then.
	 */
	private Vote vote;

	private TextView titleText;
	private TextView infoText;
	private NotifyRichTextView contentView;
	private LinearLayout voteLayout;
	private Button voteButton;
	private LinearLayout questionLayout;
	private EditText answerEdit;
	private TextView replyCountText;
	private LinearLayout replyList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_content);
		TitleBar.createTitleWithListener(this, R.string.notice, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left title button closes the screen; the right one toggles favorite.
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					toggleFavorite();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.favorite);
		titleText = (TextView) findViewById(R.id.txt_notify_content_title);
		infoText = (TextView) findViewById(R.id.txt_notify_content_info);
		contentView = (NotifyRichTextView) findViewById(R.id.rtv_notify_content);
		voteLayout = (LinearLayout) findViewById(R.id.linear_notify_vote);
		voteButton = (Button) findViewById(R.id.btn_notify_vote);
		questionLayout = (LinearLayout) findViewById(R.id.linear_notify_question);
		answerEdit = (EditText) findViewById(R.id.edit_notify_answer);
		replyCountText = (TextView) findViewById(R.id.txt_notify_reply_count);
		replyList = (LinearLayout) findViewById(R.id.linear_notify_replies);
		contentView.setWidth(getResources().getDisplayMetrics().widthPixels);
		voteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				castVote();
			}
		});
		findViewById(R.id.btn_notify_answer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnswer();
			}
		});

		// A missing extra defaults to -1 and is treated as not found.
		serverId = getIntent().getLongExtra("serverid", -1);
		if (serverId <= 0) {
			showToastRes(R.string.notice_not_found);
			finish();
			// Returning here keeps load() from running after finish().
			return;
		}
		load();
	}

	private void load() {
		notifyService.getNotification(serverId, new DataCallback() {
			@Override
			public <T> void onResult(final DataCallback.DataResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked inside the UI runnable, because the activity may close between
						// the callback and the runnable running.
						if (isFinishing()) {
							return;
						}
						// On error the screen stays open with empty fields and only a toast is
						// shown.
						if (result.isError || result.data == null) {
							showToastRes(R.string.notice_not_found);
							return;
						}
						notification = (Notification) result.data;
						show();
					}
				});
			}
		});
	}

	private void show() {
		titleText.setText(notification.getSummary());
		// The name carried by the notification takes priority; otherwise the creator id is
		// resolved through contacts.
		String creator = notification.creatorName != null ? notification.creatorName : senderName(notification.createdBy);
		infoText.setText(getString(R.string.notice_content_info, creator, DateUtils.formatDateTime(notification.reachTime)));
		String receivers = receivers();
		TextView receiverText = (TextView) findViewById(R.id.txt_notify_content_receivers);
		// Hidden when there are no names, though the label text is still set with an empty list.
		receiverText.setVisibility(receivers.length() == 0 ? View.GONE : View.VISIBLE);
		receiverText.setText(getString(R.string.notice_content_receivers, receivers));
		contentView.setRichText(notification.content == null ? "" : notification.content);
		((TextView) findViewById(R.id.txt_notify_question_expire)).setText(getString(R.string.notice_expire_at, expireText()));
		questionLayout.setVisibility(TextUtils.isEmpty(notification.question) ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.txt_notify_question)).setText(notification.question);
		// Only received, unread notifications are marked. markRead gets a null callback, so its
		// outcome is not awaited, and complete is set locally at once so finish() reports the
		// notification as read.
		if (!notification.own && !notification.complete) {
			notifyService.markRead(serverId, null);
			notification.complete = true;
		}
		// Vote and replies load independently, and either may arrive first.
		loadVote();
		loadReplies();
	}

	/** 通知没带发送人姓名时, 用通讯录里的名字(查不到时为发送人 id) */
	private static String senderName(String createdBy) {
		// Only a non-empty, all-digit id is looked up as a contact. For example, "123" looks up
		// contact 123, while "abc" is returned unchanged and null returns null.
		Contact sender = !TextUtils.isEmpty(createdBy) && TextUtils.isDigitsOnly(createdBy)
				? ContactService.getContact(Long.parseLong(createdBy)) : null;
		return sender != null ? sender.name : createdBy;
	}

	/** 接收人: 群组与联系人的名字(查不到时为 id), 顺序同写通知时 */
	private String receivers() {
		List<String> names = new ArrayList<String>();
		if (notification.targetGids != null) {
			for (Long gid : notification.targetGids) {
				// Groups are listed first, then contacts, joined with 、. A group that cannot be
				// found shows its id.
				Group group = new GroupService().getGroup(gid);
				names.add(group != null ? group.name : String.valueOf(gid));
			}
		}
		if (notification.targetPids != null) {
			for (Long pid : notification.targetPids) {
				names.add(senderName(String.valueOf(pid)));
			}
		}
		return TextUtils.join("、", names);
	}

	/** 投票与问答的截止时间, 0 为不限 */
	private String expireText() {
		// An expireTime of 0 or less shows the no-expiry text.
		return notification.expireTime > 0 ? DateUtils.formatDateTime(notification.expireTime) : getString(R.string.notice_no_expire);
	}

	private long voteId() {
		// jsonVote holds the vote id as plain digits, so " 42 " gives 42. Empty, null or
		// non-numeric text gives 0, meaning no vote.
		try {
			return TextUtils.isEmpty(notification.jsonVote) ? 0 : Long.parseLong(notification.jsonVote.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void loadVote() {
		long id = voteId();
		voteLayout.setVisibility(id > 0 ? View.VISIBLE : View.GONE);
		if (id <= 0) {
			return;
		}
		voteManager.getVote(id, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed fetch leaves the vote section visible but empty.
						if (!result.isError && !isFinishing()) {
							vote = (Vote) result.data;
							showVote();
						}
					}
				});
			}
		});
	}

	private void showVote() {
		LinearLayout items = (LinearLayout) findViewById(R.id.linear_notify_vote_items);
		// Cleared first because showVote runs again after voting, and the old boxes would
		// otherwise stack.
		items.removeAllViews();
		((TextView) findViewById(R.id.txt_notify_vote_subject)).setText(vote.subject);
		// The type-name array is indexed 1 for multiple choice and 0 for any other type.
		String[] typeNames = getResources().getStringArray(R.array.vote_type_arrays);
		((TextView) findViewById(R.id.txt_notify_vote_info)).setText(getString(R.string.notice_vote_info,
				typeNames[vote.type == VoteType.MULTIPLE ? 1 : 0], expireText()));
		// Any stored choice counts as having voted. The boxes then show that choice and are
		// disabled, and the vote button is hidden.
		boolean voted = vote.myChoice != null && !vote.myChoice.isEmpty();
		for (VoteItem item : vote.items) {
			CheckBox box = new CheckBox(this);
			box.setText(getString(R.string.notice_vote_item_count, item.itemDesc, item.count));
			// The tag carries the item's subId, which castVote reads back as an Integer.
			box.setTag(item.subId);
			box.setChecked(voted && vote.myChoice.contains(item.subId));
			box.setEnabled(!voted);
			items.addView(box);
		}
		voteButton.setVisibility(voted ? View.GONE : View.VISIBLE);
	}

	/** 单选时只能选一项; 一项都没选时提示 */
	private void castVote() {
		if (vote == null) {
			return;
		}
		LinearLayout items = (LinearLayout) findViewById(R.id.linear_notify_vote_items);
		List<Integer> choice = new ArrayList<Integer>();
		// Collects the subIds of the checked boxes, in display order.
		for (int i = 0; i < items.getChildCount(); i++) {
			CheckBox box = (CheckBox) items.getChildAt(i);
			if (box.isChecked()) {
				choice.add((Integer) box.getTag());
			}
		}
		if (choice.isEmpty()) {
			showToastRes(R.string.notice_vote_choose_one);
			return;
		}
		// Single-choice votes reject more than one check, because the check boxes themselves allow
		// several.
		if (vote.type == VoteType.SINGLE && choice.size() > 1) {
			showToastRes(R.string.notice_vote_single_only);
			return;
		}
		voteManager.vote(vote.id, choice, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							labelHelper.showError(NotifyContentActivity.this, result.errorCode);
						} else {
							// The server's updated vote replaces the local copy, so showVote
							// redraws the counts and locks the boxes.
							vote = (Vote) result.data;
							showVote();
						}
					}
				});
			}
		});
	}

	/** 问答的回答作为一条回复发出 */
	private void sendAnswer() {
		// The text is trimmed, so an answer made only of whitespace is rejected.
		String text = answerEdit.getText().toString().trim();
		if (text.length() == 0) {
			showToastRes(R.string.please_enter_content);
			return;
		}
		Reply reply = new Reply();
		// The answer becomes a reply of type NOTIFY tied to this notification's server id, stamped
		// with server time rather than device time.
		reply.replyType = Reply.ReplyType.NOTIFY;
		reply.subSid = serverId;
		reply.createdBy = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
		reply.createdTime = ServerClock.getServerTime();
		reply.content = new Reply.ContentJsonData();
		reply.content.text = text;
		ReplyService.createReply(reply, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							labelHelper.showError(NotifyContentActivity.this, result.errorCode);
						} else {
							answerEdit.setText("");
							// This increment is temporary: loadReplies then overwrites replyNum
							// with the size of the loaded list.
							notification.replyNum++;
							loadReplies();
						}
					}
				});
			}
		});
	}

	private void loadReplies() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread because the reply queries return directly. The network
				// list is used when that query succeeds; otherwise the replies stored locally for
				// this server id are used.
				ResultCallback.CallbackResult<ReplyLineVo> r = ReplyService.queryNetReplies(Reply.ReplyType.NOTIFY,
						Collections.singletonList(serverId));
				final List<ReplyLineVo> list = r.isError
						? ReplyService.queryRepliesBySid(Reply.ReplyType.NOTIFY, serverId) : r.list;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							showReplies(list);
						}
					}
				});
			}
		}, "notify-replies").start();
	}

	private void showReplies(List<ReplyLineVo> list) {
		// Cleared each time, since replies reload after every answer.
		replyList.removeAllViews();
		// 返回列表时交回的回复数即这里显示的
		notification.replyNum = list.size();
		replyCountText.setText(getString(R.string.notice_reply_count, list.size()));
		for (ReplyLineVo vo : list) {
			TextView tv = new TextView(this);
			// Uses the contact name when one is resolved, else the creator id.
			String name = vo.getContact() != null ? vo.getContact().name : vo.createdBy;
			tv.setText(name + "：" + (vo.text == null ? "" : vo.text));
			replyList.addView(tv);
		}
	}

	private void toggleFavorite() {
		if (notification == null) {
			return;
		}
		// The new state is computed up front but written to notification only after the server
		// confirms, so a failed request leaves the flag unchanged.
		final boolean favorite = !notification.favorite;
		notifyService.setFavorite(serverId, favorite, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.isError) {
							labelHelper.showError(NotifyContentActivity.this, result.errorCode);
						} else {
							notification.favorite = favorite;
							showToastRes(favorite ? R.string.archive_sucess : R.string.notice_favorite_cancelled);
						}
					}
				});
			}
		});
	}

	@Override
	public void finish() {
		// Without a loaded notification no result is set, so the caller gets the default canceled
		// result.
		if (notification != null) {
			Intent data = new Intent();
			data.putExtra("serverid", serverId);
			data.putExtra("is_complete", notification.complete);
			data.putExtra("reply_num", notification.replyNum);
			data.putExtra("read_num", notification.readNum);
			data.putExtra("is_favorite", notification.favorite);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
}
