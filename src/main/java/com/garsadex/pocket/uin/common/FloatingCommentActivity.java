/*
 * Abstract comment screen that hosts a FloatingCommentFragment between optional top and bottom
 * views supplied by subclasses. initViews gives the fragment the subclass top offset and, when a
 * bottom view exists, raises the fragment container by getBottomMargin. startReply opens the
 * create-reply screen with request code 50000. An OK result for that code reaches refreshReply,
 * which loads the new reply from the local database in a background task, inserts it at the top
 * and asks the fragment to refresh. finish cancels any pending load.
 */
package com.garsadex.pocket.uin.common;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.db.dao.ReplyDao;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.AsyncTaskHandle;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * <p>
 * Activity：带评论列表的父界面，底部条和顶部视图由子类提供
 * </p>
 * 
 */
public abstract class FloatingCommentActivity extends AbsCommentActivity {

	/*************************************************************/
	// fields
	/*************************************************************/
	private AsyncTaskHandle<Integer, Void, ReplyLineVo> loadReplyTask;
	/**
	 * 评论列表碎片
	 */
	protected FloatingCommentFragment floatingCommentFragment;

	protected FrameLayout bottomContainer;
	protected FrameLayout topContainer;

	/*************************************************************/
	// method
	/*************************************************************/

	@Override
	protected int getLayoutId() {
		return R.layout.activity_no_replybar_comment;
	}

	@Override
	protected void initViews() {
		super.initViews();

		// Assumes the parent created a FloatingCommentFragment; any other fragment type makes this
		// cast throw ClassCastException.
		floatingCommentFragment = (FloatingCommentFragment) commentFragment;
		floatingCommentFragment.setTopOffset(getTopOffset());

		// bottom view
		bottomContainer = (FrameLayout) findViewById(R.id.fl_bottom);
		View v = getBottomView();
		if (v != null) {
			int margin = getBottomMargin();

			ViewGroup fragmentContainer = (ViewGroup) findViewById(R.id.fl_frag_container);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
			// A container without layout params gets full-size params, so the bottom margin can
			// still be applied. With a margin of 120px, the list stops 120px above the bottom
			// where the bar sits.
			if (params == null) {
				params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			}
			params.bottomMargin = margin;
			fragmentContainer.setLayoutParams(params);

			bottomContainer.addView(v);
		}

		// top view
		topContainer = (FrameLayout) findViewById(R.id.fl_top_container);
	}

	/**
	 * 添加顶部视图
	 */
	protected void addTopView(View topView, FrameLayout.LayoutParams params) {
		// A null view is ignored. topContainer is only set in initViews, so this must be called
		// after it.
		if (topView != null) {
			if (params != null) {
				topContainer.addView(topView, params);
			} else {
				topContainer.addView(topView);
			}
		}
	}

	/**
	 * 获取顶部偏移高度
	 */
	protected abstract int getTopOffset();

	/**
	 * 子类：获取底部条视图
	 */
	protected abstract View getBottomView();

	/**
	 * 子类：获取底部条的整体高度，用来截掉ListView如评论列表的底部区域显示范围
	 */
	protected abstract int getBottomMargin();

	/**
	 * 子类：获取评论类型
	 */
	protected abstract Reply.ReplyType getReplyType();

	@Override
	public void finish() {
		// Cancels a reply load that is still pending so it does not run on against a closing
		// screen.
		if (loadReplyTask != null) {
			loadReplyTask.cancel(true);
		}
		super.finish();
	}

	private void loadReply(final int replyId) {

		loadReplyTask = new AsyncTaskHandle<Integer, Void, ReplyLineVo>() {

			@Override
			protected ReplyLineVo doInBackground(Integer... params) {

				ReplyLineVo replyLineVo = null;
				try {
					// A database error is printed and yields null, and a null result is not
					// inserted.
					Reply reply = ReplyDao.queryById(params[0].intValue());
					replyLineVo = ReplyLineVo.from(reply);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				return replyLineVo;
			}

			@Override
			protected void onPostExecute(ReplyLineVo result) {
				super.onPostExecute(result);
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				if (result != null) {
					floatingCommentFragment.insertReply(result, 0);
				}
			}

		};
		loadReplyTask.execute(replyId);

	}

	private void refreshReply(Intent data) {
		if (data != null) {
			// A missing or zero id skips the local load, but the list is still refreshed.
			int replyId = data.getIntExtra("extra_reply_id", 0);
			if (replyId > 0) {
				loadReply(replyId);
			}

			floatingCommentFragment.refresh(1);
		} else {
			AppLogger.log("FloatingCommentActivity", "data == null in refreshReply");
		}
	}

	protected void startReply(long subSid, long subUid, Contact replyTo,
			ArrayList<Long> notifyWhom, String hintText) {
		// 50000 is the request code that onActivityResult matches to pick up the new reply.
		IntentLauncher.ReplyNavigator.openCreateReply(this, getReplyType(), subSid, subUid, replyTo,
				notifyWhom, hintText, 50000);
	}

	/*************************************************************/
	// activity override
	/*************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not OK, for any request code, go straight to the parent.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
			case 50000:
				refreshReply(data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}

	}

	@Override
	public String getEmptyHint() {
		return null;
	}
}
