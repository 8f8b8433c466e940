package com.garsadex.pocket.uin.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.utils.DateUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replies (comments) of one record, under a header view given by the screen. The replies of
 * (replyType, recordId) are read from the local store first, then fetched from the server; a pull
 * down asks the RefreshListener to reload the record, and refresh() reloads the replies. The input
 * bar under the list sends a reply to the record's creator.
 */
public class BaseCommentFragment extends Fragment {

	public interface RefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	protected Activity context;
	protected FloatingFreePullListView pullListView;
	protected BaseAdapter listAdapter;
	protected EditText commentEdit;
	protected View sendButton;
	protected final List<ReplyLineVo> replies = new ArrayList<ReplyLineVo>();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private View headerView;
	private RefreshListener refreshListener;
	private Reply.ReplyType replyType;
	private long recordId;
	private long creatorId;
	private boolean firstLoad = true;
	private boolean commentsHidden;
	private boolean pullRefreshEnabled;
	private boolean showKeyboardAtFirst;
	private int horizontalMargin;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_comment, container, false);
		bindView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		executor.shutdownNow();
	}

	/**
	 * Finds the views in the fragment's root and sets up the list.
	 */
	protected void bindView(View v) {
		pullListView = (FloatingFreePullListView) v.findViewById(R.id.pull_comment_list);
		commentEdit = (EditText) v.findViewById(R.id.et_comment_input);
		sendButton = v.findViewById(R.id.btn_comment_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendReply();
			}
		});
		setShowKeyboardAtFirst(showKeyboardAtFirst);
		pullListView.setPullRefreshEnabled(pullRefreshEnabled);
		pullListView.setPullLoadEnabled(false);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshListener != null) {
					refreshListener.onRefresh();
				} else {
					finishRefresh();
				}
				refresh(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (refreshListener != null) {
					refreshListener.onLoadMore();
				}
				pullListView.onPullUpRefreshComplete();
			}
		});
		bindListView(pullListView.getRefreshableView());
	}

	protected void bindListView(FloatingFreeListView listView) {
		if (headerView != null && headerView.getParent() == null) {
			listView.addToHeader(headerView);
		}
		listAdapter = new ReplyAdapter();
		listView.setAdapter(listAdapter);
	}

	/**
	 * The record shown above the replies.
	 */
	public void setHeaderView(View view) {
		headerView = view;
		if (pullListView != null && view != null && view.getParent() == null) {
			pullListView.getRefreshableView().addToHeader(view);
		}
	}

	public void setReplyType(Reply.ReplyType replyType) {
		this.replyType = replyType;
	}

	/**
	 * Setting the record loads its replies.
	 */
	public void setRecordId(long recordId) {
		this.recordId = recordId;
		commentsHidden = false;
		refresh(firstLoad ? 0 : 1);
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public long getCreatorId() {
		return creatorId;
	}

	/**
	 * true while binding the first (cached) state of the record.
	 */
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
		if (pullListView != null) {
			pullListView.setPullRefreshEnabled(enabled);
		}
	}

	public void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setHorizontalMargin(int px) {
		this.horizontalMargin = px;
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * true puts the focus and the keyboard on the input bar when the screen opens.
	 */
	public void setShowKeyboardAtFirst(boolean show) {
		this.showKeyboardAtFirst = show;
		if (show && commentEdit != null && context != null) {
			commentEdit.requestFocus();
			context.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	public boolean isShowKeyboardAtFirst() {
		return showKeyboardAtFirst;
	}

	public void finishRefresh() {
		if (context != null) {
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (pullListView != null) {
						pullListView.onPullDownRefreshComplete();
					}
				}
			});
		}
	}

	/**
	 * Hides the replies (the record is gone or failed to load).
	 */
	public void hideComments() {
		commentsHidden = true;
		replies.clear();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		onCountChanged(0);
	}

	/**
	 * Puts a reply (e.g. just sent) at the given row; where the list shows it already (its load answered while it was
	 * being sent: the local row, or the server's), that row becomes this one.
	 */
	public void insertReply(ReplyLineVo reply, int position) {
		for (int i = 0; i < replies.size(); i++) {
			ReplyLineVo shown = replies.get(i);
			if (shown == reply || reply.serverId > 0 && shown.serverId == reply.serverId || reply.id > 0 && shown.id == reply.id) {
				replies.set(i, reply);
				listAdapter.notifyDataSetChanged();
				return;
			}
		}
		replies.add(Math.max(0, Math.min(position, replies.size())), reply);
		listAdapter.notifyDataSetChanged();
		onCountChanged(replies.size());
		onReplyLoaded(reply);
	}

	/**
	 * Sends the input bar's text as a reply on the record, to its creator; once the server has it,
	 * the reply is put last in the list and the input is cleared. An empty input sends nothing.
	 */
	protected void sendReply() {
		String text = commentEdit.getText().toString();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(context, R.string.reply_please_enter_content, Toast.LENGTH_SHORT).show();
			return;
		}
		Reply reply = new Reply();
		reply.replyType = replyType;
		reply.subSid = recordId;
		reply.subUid = creatorId;
		reply.content = new Reply.ContentJsonData();
		reply.content.text = text;
		reply.createdTime = ServerClock.getServerTime();
		reply.createdBy = "" + MoaApplication.getInstance().getCurrentUserId();
		sendButton.setEnabled(false);
		ReplyService.createReply(reply, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) {
							return;
						}
						sendButton.setEnabled(true);
						if (result.isError) {
							new ErrorHandler().showError(context, result.errorCode);
						} else {
							commentEdit.setText("");
							insertReply((ReplyLineVo) result.data, replies.size());
						}
					}
				});
			}
		});
	}

	/**
	 * Reloads the replies: mode 0 shows the local ones and then the server's, any other mode goes
	 * to the server straight away.
	 */
	public void refresh(final int mode) {
		if (replyType == null || recordId <= 0 || executor.isShutdown()) {
			return;
		}
		final Reply.ReplyType type = replyType;
		final long subSid = recordId;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (mode == 0) {
					show(ReplyService.queryRepliesBySid(type, subSid));
				}
				ResultCallback.CallbackResult<ReplyLineVo> result = ReplyService.queryNetReplies(type, Collections.singletonList(subSid));
				if (!result.isError) {
					show(result.list);
				}
			}
		});
	}

	private void show(final List<ReplyLineVo> list) {
		if (context == null) {
			return;
		}
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isAdded() || commentsHidden) {
					return;
				}
				replies.clear();
				if (list != null) {
					replies.addAll(list);
				}
				Collections.sort(replies, new ReplyLineVo.ReplyComparator());
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				onCountChanged(replies.size());
				if (!replies.isEmpty()) {
					onReplyLoaded(replies.get(replies.size() - 1));
				}
			}
		});
	}

	/**
	 * A reply was shown (the newest after a load, or an inserted one).
	 */
	protected void onReplyLoaded(ReplyLineVo replyVo) {
	}

	/**
	 * The number of replies shown changed.
	 */
	protected void onCountChanged(int count) {
	}

	private class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = (TextView) convertView;
			if (text == null) {
				text = new TextView(parent.getContext());
			}
			int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
			text.setPadding(horizontalMargin + pad, pad, horizontalMargin + pad, pad);
			ReplyLineVo vo = replies.get(position);
			StringBuilder sb = new StringBuilder();
			// createdBy 是作者的 id, 显示其姓名
			String author = vo.createdBy == null ? "" : vo.createdBy;
			try {
				Contact contact = ContactService.getContact(Long.parseLong(author));
				if (contact != null && contact.name != null) {
					author = contact.name;
				}
			} catch (NumberFormatException e) {
				// 不是 id 时原样显示
			}
			sb.append(author);
			if (vo.replyToName != null && vo.replyToName.length() > 0) {
				sb.append(" @").append(vo.replyToName);
			}
			sb.append(": ").append(vo.text == null ? "" : vo.text);
			sb.append("\n").append(DateUtils.formatTime(vo.createdTime));
			text.setText(sb);
			return text;
		}
	}
}
