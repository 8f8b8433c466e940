/*
 * Shows one moment with its text, pictures, place, visible range, likes and comments. The user can
 * like or comment on it, and its author or a holder of the moment-management privilege can delete
 * it. onCreate wires the views, shows the "shortcut" from the list at once if one was passed, and
 * then calls load. load fetches the moment by sid on a worker thread and hands it to show on the
 * UI thread. The field moment is shared by show, confirmDelete, openVisibleRange and isOwn, and is
 * replaced on each successful load. reply runs load again after a successful like or comment, so
 * the lists refresh.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;

/**
 * 一条同事圈: 正文、谁可以看、赞和评论; 可以赞、评论; 发表人和有动态管理权限的人可以删除, 已被删除的提示后关闭。
 * extras: "sid" 服务器编号, "shortcut" 列表里的那一条(先显示它)。
 */
public class MomentDetailActivity extends BaseFragmentActivity {

	/**
	 * Server id from the "sid" extra; 0 when the extra is missing, in which case reply does
	 * nothing.
	 */
	private long sid;
	/**
	 * The moment on screen: first the list's shortcut, then whatever load last fetched
	 * successfully; null until one of those arrives.
	 */
	private MomentLineVo moment;
	private TextView contentText;
	private TextView likeText;
	private TextView visibleRangeText;
	private TextView placeText;
	private PictureController pictures;
	private LinearLayout commentList;
	private EditText commentEdit;
	/**
	 * Title-bar delete button; it stays hidden until load has checked that the user may delete.
	 */
	private View deleteView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_detail);
		// The left title button closes the screen; the right one is the delete button kept in
		// deleteView.
		TitleBar.createTitleWithListener(this, R.string.moment_detail_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					confirmDelete();
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.delete);
		deleteView = findViewById(R.id.view_title_right);
		// Hidden at first because the shortcut alone has not been checked for delete rights.
		deleteView.setVisibility(View.GONE);
		contentText = (TextView) findViewById(R.id.txt_moment_content);
		likeText = (TextView) findViewById(R.id.txt_moment_likes);
		visibleRangeText = (TextView) findViewById(R.id.txt_moment_visible_range);
		placeText = (TextView) findViewById(R.id.txt_moment_place);
		pictures = new PictureController((RelativeLayout) findViewById(R.id.rl_moment_pictures),
				new ImageLoaderBuilder(this).build());
		visibleRangeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openVisibleRange();
			}
		});
		commentList = (LinearLayout) findViewById(R.id.linear_moment_comments);
		commentEdit = (EditText) findViewById(R.id.edit_moment_comment);
		findViewById(R.id.btn_moment_like).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reply(Reply.ReplyKind.LIKE, null);
			}
		});
		findViewById(R.id.btn_moment_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so input made only of spaces counts as empty and is refused with a
				// toast.
				String text = commentEdit.getText().toString().trim();
				if (text.length() == 0) {
					showToastRes(R.string.please_enter_content);
					return;
				}
				reply(Reply.ReplyKind.TXT, text);
			}
		});
		sid = getIntent().getLongExtra("sid", 0);
		moment = getIntent().getParcelableExtra("shortcut");
		// Showing the shortcut before load keeps the screen filled while the network request runs.
		if (moment != null) {
			show();
		}
		load();
	}

	private void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResultCallback.CallbackResult<MomentLineVo> r = MomentService.getMomentNet(sid);
				// Worked out on the worker thread together with the fetch: an own moment skips the
				// privilege check, and a failed fetch never allows deletion.
				final boolean mayDelete = r.data != null && (isOwn(r.data) || PrivilegeChecker.syncPrivilege(PrivilegeType.PRVLG_MNG_MONMENT));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The user may have left while the request ran; the result is then
						// dropped.
						if (isFinishing()) {
							return;
						}
						// Checked before isError, so a moment removed on the server gives its own
						// toast and closes the screen instead of showing a general error.
						if (r.errorCode == ErrorCodes.MOMENT_DELETED) {
							showToastRes(R.string.moment_deleted);
							finish();
						} else if (r.isError || r.data == null) {
							// On other failures the moment already shown (shortcut or earlier
							// load) stays on screen.
							labelHelper.showError(MomentDetailActivity.this, r.errorCode);
						} else {
							moment = r.data;
							deleteView.setVisibility(mayDelete ? View.VISIBLE : View.GONE);
							show();
						}
					}
				});
			}
		}, "moment-detail").start();
	}

	private void show() {
		contentText.setText(getString(R.string.moment_detail_text, authorName(moment), moment.content == null ? "" : moment.content,
				DateUtils.formatDateTime(moment.createdTime)));
		pictures.bindPictures(moment.pictures, false, null);
		// 分类与位置
		StringBuilder place = new StringBuilder(moment.category == null ? "" : moment.category.string());
		if (moment.mapPosition != null && !TextUtils.isEmpty(moment.mapPosition.mapaddr)) {
			// The separator goes in only when a category is already there: category "Trip" plus
			// address "Park" gives "Trip · Park", an address alone shows with no leading dot, and
			// with neither the row is hidden.
			place.append(place.length() > 0 ? " · " : "").append(moment.mapPosition.mapaddr);
		}
		placeText.setText(place);
		placeText.setVisibility(place.length() > 0 ? View.VISIBLE : View.GONE);
		// The row appears only when there are gids, which also keeps openVisibleRange from reading
		// a null or empty list.
		visibleRangeText.setVisibility(moment.gids != null && !moment.gids.isEmpty() ? View.VISIBLE : View.GONE);
		StringBuilder likes = new StringBuilder();
		if (moment.likes != null) {
			for (ReplyLineVo vo : moment.likes) {
				if (likes.length() > 0) {
					likes.append("、");
				}
				// Each liker shows by contact name, or by raw createdBy when the contact is
				// unknown, joined with "、".
				likes.append(vo.getContact() != null ? vo.getContact().name : vo.createdBy);
			}
		}
		likeText.setText(getString(R.string.moment_likes, likes.toString()));
		likeText.setVisibility(likes.length() > 0 ? View.VISIBLE : View.GONE);
		// Cleared first because show runs again after every load, and rows would otherwise pile
		// up.
		commentList.removeAllViews();
		if (moment.comments != null) {
			for (ReplyLineVo vo : moment.comments) {
				TextView tv = new TextView(this);
				String name = vo.getContact() != null ? vo.getContact().name : vo.createdBy;
				tv.setText(name + "：" + (vo.text == null ? "" : vo.text));
				commentList.addView(tv);
			}
		}
	}

	/** 发表人的姓名(通讯录里查不到时为其 id) */
	static String authorName(MomentLineVo vo) {
		// createdBy is parsed only when it is all digits, so an id like "1234" is looked up in
		// contacts while any other text is returned as it is.
		Contact author = !TextUtils.isEmpty(vo.createdBy) && TextUtils.isDigitsOnly(vo.createdBy)
				? ContactService.getContact(Long.parseLong(vo.createdBy)) : null;
		return author != null ? author.name : vo.createdBy;
	}

	private static boolean isOwn(MomentLineVo vo) {
		// createdBy is a string, so the current user id is turned into a string before comparing.
		return String.valueOf(MoaApplication.getInstance().getCurrentUserId()).equals(vo.createdBy);
	}

	/** 确认后删除(自己的不查动态管理权限), 删除后关闭 */
	private void confirmDelete() {
		MoaAlertDialog dlg = new MoaAlertDialog(this);
		dlg.setMessage(getString(R.string.moment_delete_confirm));
		dlg.setPositiveText(getString(R.string.delete));
		dlg.setNegativeText(getString(R.string.cancel));
		dlg.setPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// moment is non-null here because the delete button only appears after a
				// successful load has set it.
				MomentService.deleteMomentNet(sid, isOwn(moment), new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A failure leaves the screen open; success shows a toast and
								// closes it.
								if (result.isError) {
									labelHelper.showError(MomentDetailActivity.this, result.errorCode);
								} else {
									showToastRes(R.string.succeeddelete);
									finish();
								}
							}
						});
					}
				});
			}
		});
		dlg.show();
	}

	/** 谁可以看: 这条同事圈发给的部门 */
	private void openVisibleRange() {
		// The Long list is unboxed into long[] for the intent extra; this runs only when the row
		// was visible, so gids is non-empty.
		long[] departs = new long[moment.gids.size()];
		for (int i = 0; i < departs.length; i++) {
			departs[i] = moment.gids.get(i);
		}
		Intent intent = new Intent(this, MomentVisibleDepartActivity.class);
		intent.putExtra("moment_depart", departs);
		startActivity(intent);
	}

	/** 赞或评论, 成功后重新取这条同事圈 */
	private void reply(Reply.ReplyKind kind, String text) {
		// Without a server id there is nothing to attach a like or comment to.
		if (sid <= 0) {
			return;
		}
		Reply reply = new Reply();
		reply.replyType = Reply.ReplyType.MOMENT;
		reply.replyKind = kind;
		reply.subSid = sid;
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
							labelHelper.showError(MomentDetailActivity.this, result.errorCode);
						} else {
							// The input is cleared only on success, so a comment that failed to
							// send stays for another try; load then brings back the new likes and
							// comments.
							commentEdit.setText("");
							load();
						}
					}
				});
			}
		});
	}
}
