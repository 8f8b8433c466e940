/*
 * Shared logic for chat pages, subclassed per chat kind. A caller builds a LoadRequest with a
 * numeric type. The subclass's loadDataAsync runs it in the background, one request at a time, and
 * the LoadResult then goes first to handleLoadResult and then to the registered ChatCallback on
 * the UI thread. parseIntent must run before initParams, because locate mode is derived from the
 * target id. The controller also turns messages into display rows with time headers, tracks paging
 * state for local and server history, manages the title, tip and input views, and adapts
 * send-state events for the page.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.resender.MessageAutoResender;
import com.garsadex.pocket.IM.activity.ImTimeBlockMessage;
import com.garsadex.pocket.IM.activity.PictureUploader;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.net.AbstractMessageHolder;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.draft.dao.DraftDao;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.utils.BitmapUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 聊天页的控制器基类：读入参数、后台加载（LoadRequest → LoadResult → ChatCallback）、
 * 标题栏、显示行（时间块）、发送委托。单聊、群聊、讨论组各有一个子类。
 *
 * @param <T> 聊天对象（Contact或Group）
 */
public abstract class CommonChatController<T> {

	/** 加载结果回到聊天页 */
	public interface ChatCallback {
		void onDataLoaded(LoadResult result);
	}

	/** 一次后台加载或操作；type见各子类的loadDataAsync */
	public static class LoadRequest {
		public int type;
		public Contact contact;
		public Draft draft;
		public IMBaseChatMessage message;
		public List<IMBaseChatMessage> messages;
		public long orderBy;
		public long startId;
		public long syncId;
		public long readMsgId;
		public ImMessageHolder outgoing;
		public GroupMsgRequest groupOutgoing;
		public SendCallback sendCallback;
	}

	/** 后台加载的结果，type与请求相同 */
	public static class LoadResult {
		public int type;
		public Contact contact;
		public Draft draft;
		public IMBaseChatMessage message;
		public List<IMBaseChatMessage> messages;
		/** 这次加载到的位置；0表示首次加载 */
		public long orderBy;
		public boolean isError;
		public int errorCode;
		public Object data;

		@Override
		public String toString() {
			return "LoadResult{type=" + type + ", orderBy=" + orderBy + ", messages="
					+ (messages == null ? 0 : messages.size()) + ", isError=" + isError + ", errorCode="
					+ errorCode + "}";
		}
	}

	/** 底部输入栏 */
	public static class InputBar {
		private final View bar;
		private final View editBar;

		InputBar(View bar, View editBar) {
			this.bar = bar;
			this.editBar = editBar;
		}

		public void setBarVisibility(int visibility) {
			// Only the main bar's visibility changes; the edit bar is left as it is.
			if (bar != null) {
				bar.setVisibility(visibility);
			}
		}

		/**
		 * Enables or disables both bars and, recursively, every view inside them; a missing bar is
		 * skipped.
		 */
		public void setEnabled(boolean enabled) {
			if (bar != null) {
				setEnabled(bar, enabled);
			}
			if (editBar != null) {
				setEnabled(editBar, enabled);
			}
		}

		private static void setEnabled(View v, boolean enabled) {
			v.setEnabled(enabled);
			if (v instanceof android.view.ViewGroup) {
				android.view.ViewGroup g = (android.view.ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++) {
					setEnabled(g.getChildAt(i), enabled);
				}
			}
		}
	}

	/** 聊天页标题栏和输入栏上由控制器管理的控件 */
	public static class ChatViews {
		public View backView;
		public View cancelEditView;
		public TextView titleView;
		public TextView titleSubView;
		public View titleExtraView;
		public View titleRightButton;
		public ImageView titleRightImage;
		public View saveDataButton;
		public TextView loadTipView;
		public InputBar inputBar;

		/**
		 * Ids absent from the layout leave null fields, which the controller checks before use.
		 */
		ChatViews(MoaChatActivity activity) {
			backView = activity.findViewById(R.id.chat_title_back);
			cancelEditView = activity.findViewById(R.id.txt_cancel);
			titleView = (TextView) activity.findViewById(R.id.chat_title_text);
			titleSubView = (TextView) activity.findViewById(R.id.chat_title_sub);
			titleExtraView = activity.findViewById(R.id.chat_title_extra);
			titleRightButton = activity.findViewById(R.id.chat_title_right);
			titleRightImage = (ImageView) activity.findViewById(R.id.chat_title_right_image);
			saveDataButton = activity.findViewById(R.id.chat_save_data);
			loadTipView = (TextView) activity.findViewById(R.id.content_top_tip);
			inputBar = new InputBar(activity.findViewById(R.id.chat_bar), activity.findViewById(R.id.chat_edit_bar));
		}
	}

	/** 当前聊天对象和它的发送状态回调（重发等后台发送也通知到打开的聊天页） */
	public static class ImStateHolder {
		private Object target;
		private ImStateCallback callback;

		/**
		 * Synchronized so that the target and callback are read and written as a pair, even from
		 * different threads.
		 */
		public synchronized void setCurrentImStateCallback(Object target, ImStateCallback callback) {
			this.target = target;
			this.callback = callback;
		}

		public synchronized ImStateCallback getCallback(Object chatTarget) {
			// Returns the callback only when the asking chat equals the registered target, so
			// events for any other chat get null.
			return target != null && target.equals(chatTarget) ? callback : null;
		}

		public synchronized void clear() {
			target = null;
			callback = null;
		}
	}

	/** 发送：各子类按自己的聊天对象生成消息 */
	public abstract class SendDelegate {

		public abstract void sendText(String content);

		public abstract void sendFile(File file, int imType, int voiceSeconds);

		public abstract void sendLocation(String content);

		public abstract void sendUserCard(String content);

		public abstract void sendPicture(BitmapUtils.CompResult res, BitmapUtils.CompResult thumbRes, SendCallback uploader);

		public abstract void sendPictureAt(BitmapUtils.CompResult compResult, int imageType, SendCallback uploader);

		public abstract void dispatchSend(ImMessageHolder outgoingMessage, boolean fromUi);

		public abstract void sendPictureMessage(ImMessageHolder outgoingMessage, SendCallback uploader);

		/** 语音：录音文件按语音类型发送 */
		public void sendVoice(File amr, int seconds) {
			// A null or missing file is only logged, and nothing is sent.
			if (amr == null || !amr.exists()) {
				AppLogger.log("CommonChatController", "voice file missing");
				return;
			}
			AppLogger.log("CommonChatController", "send voice, seconds:" + seconds);
			sendFile(amr, IMContentType.VOICE.ordinal(), seconds);
		}

		/** 重发：状态改回发送中后重新走发送 */
		public void resend(AbstractMessageHolder holder, boolean fromUi) {
			if (holder == null || holder.getMessage() == null) {
				return;
			}
			// The status goes back to sending before the message is dispatched again.
			holder.getMessage().sendStatus = SendStatus.SENDING;
			if (holder instanceof ImMessageHolder) {
				dispatchSend((ImMessageHolder) holder, fromUi);
			} else {
				// Other holder kinds go to resendOther, which this base class only logs.
				resendOther(holder);
			}
		}

		/** 重发图片：重新上传后发送 */
		public void resendPicture(AbstractMessageHolder holder, SendCallback uploader) {
			if (holder == null || holder.getMessage() == null) {
				return;
			}
			holder.getMessage().sendStatus = SendStatus.SENDING;
			if (holder instanceof ImMessageHolder) {
				sendPictureMessage((ImMessageHolder) holder, uploader);
			} else {
				resendOther(holder);
			}
		}

		/** 非单聊消息（群消息）的重发，由群聊的发送委托处理 */
		protected void resendOther(AbstractMessageHolder holder) {
			AppLogger.log("CommonChatController", "resend not supported here:" + holder);
		}
	}

	protected MoaChatActivity activity;
	protected ImageLoader imageLoader;
	protected ChatViews chatViews;
	protected SendDelegate sendDelegate;
	protected ImStateHolder imStateHolder = new ImStateHolder();
	public PictureUploader pictureUploader = new PictureUploader();

	/** 从搜索等页面跳转来定位的消息 */
	protected long targetSid;
	protected long orderBy;
	protected boolean titleRightVisible = true;
	protected boolean saveDataVisible;
	/**
	 * When set, loadHistory always reads from the server.
	 */
	protected boolean loadServerData;

	/** 听筒模式 */
	public boolean earpieceMode;
	/** 查看聊天记录（不显示未读数） */
	public boolean isChatRecord;
	/** 定位到某条消息的模式，定位完成后按普通方式加载更多 */
	public boolean isLocateMode;
	public boolean isLocateFinished;

	/** 漫游记录下一页的起点（服务端消息id），0为最新 */
	private long roamStartId;

	private ChatCallback chatCallback;
	/**
	 * Guard that allows loadHistory only one request in flight, until onLoadMoreFinished,
	 * setLoadingMore(false) or resetLoadState clears it.
	 */
	private boolean loadingMore;
	private boolean loadingShown;
	/**
	 * Set by destroy; results that arrive afterwards are dropped.
	 */
	private boolean destroyed;
	/**
	 * The rows currently shown, supplied by setLoadedMessages; oldestServerId scans them to place
	 * the first server page.
	 */
	private List<IMBaseChatMessage> loadedMessages = new ArrayList<IMBaseChatMessage>();

	public CommonChatController(MoaChatActivity activity, ImageLoader imageLoader) {
		this.activity = activity;
		this.imageLoader = imageLoader;
		// Views are looked up here, so the activity's layout must be set before the controller is
		// created.
		this.chatViews = new ChatViews(activity);
	}

	/* ------------------------ 子类实现 ------------------------ */

	public abstract T getChatTarget();

	/** 后台线程中执行一次加载；返回null表示没有结果要交给页面 */
	public abstract LoadResult loadDataAsync(LoadRequest request);

	/** UI线程中，在页面收到结果之前处理 */
	public void handleLoadResult(LoadResult loadResult) {
	}

	public abstract boolean isDataValid();

	public abstract boolean addIncomingMessage(IMBaseChatMessage im, List dataSource);

	public abstract void updateReadStatus(long targetServerId, long messageServerId, List dataSource);

	public abstract void syncFromMessage(IMBaseChatMessage from);

	/** 读取打开页面时带来的草稿（结果type 8） */
	public abstract Draft saveDraft();

	/** 输入框内容变化：保存或删除草稿 */
	public abstract void onInputChanged(Editable s);

	public abstract void setChatMode(@NonNull MoaChatActivity.ChatMode mode);

	public abstract void updateCurrentChat();

	public abstract void onStartChat();

	public abstract void setUploaderCallback(ImStateCallback call);

	/** 对方最近的一条消息（公众号消息带着DID，回复沿原路返回） */
	public IMBaseChatMessage getLastReceivedMessage() {
		// The default has none; subclasses that track received messages override it.
		return null;
	}

	public void makePhoneCall() {
	}

	/* ------------------------ 参数和初始化 ------------------------ */

	public void parseIntent(Intent intent) {
		// A missing extra gives 0, which initParams reads as no message to locate.
		targetSid = intent.getLongExtra("targetSid", 0);
		// 聊天记录页由ChatRecordPresenter打开
		isChatRecord = ChatRecordPresenter.class.getSimpleName().equals(intent.getStringExtra("from"));
	}

	/** 读入页面设置：听筒模式、定位模式 */
	public void initParams() {
		// Depends on targetSid, so parseIntent must have run first; a positive id enters locate
		// mode.
		earpieceMode = new SharePreferenceUtil(activity).getBoolean("setting_earpiece_model");
		isLocateMode = targetSid > 0;
		isLocateFinished = false;
	}

	public void initData() {
		refreshTitleBar();
		updateCurrentChat();
		onStartChat();
		saveDraft();
	}

	public void setOnDataLoadCallback(ChatCallback callback) {
		this.chatCallback = callback;
	}

	public void destroy() {
		// Pending background results check this flag and are discarded, and clearing the holder
		// stops state events for this chat.
		destroyed = true;
		imStateHolder.clear();
		chatCallback = null;
	}

	/** 发送状态回调：聊天页的SendCallback转成发送器的ImStateCallback；发送失败的消息交给自动重发 */
	public void setUploaderCallback(final SendCallback callback) {
		setUploaderCallback(new ImStateCallback() {
			@Override
			public void onStart(IMBaseChatMessage message) {
				// 新的发出消息经onMessageUpdate加到聊天列表末尾
				callback.onMessageUpdate(message);
				// The update comes before the start event, so the message is already in the list
				// when that event is handled.
				callback.onMessageStartSend(message);
			}

			@Override
			public void onProgress(IMBaseChatMessage message) {
				if (message.contents != null && !message.contents.isEmpty()) {
					// Progress is taken from the first content part; messages without content
					// parts only get the row update.
					pictureUploader.updateProgress(message, message.contents.get(0).progress);
				}
				callback.onMessageUpdate(message);
			}

			@Override
			public void onSendSuccess(IMBaseChatMessage message) {
				// Success, failure and cancel all set the upload progress to 100.
				pictureUploader.updateProgress(message, 100);
				callback.onMessageSendSuccess(message);
			}

			@Override
			public void onSendFailed(IMBaseChatMessage message) {
				pictureUploader.updateProgress(message, 100);
				callback.onMessageSendFailed(message);
				// Only a failure is queued for automatic resend; a cancelled message is reported
				// as failed but not queued.
				MessageAutoResender.getInstance().addFailedMessage(message, callback);
			}

			@Override
			public void onCancel(IMBaseChatMessage message) {
				pictureUploader.updateProgress(message, 100);
				callback.onMessageSendFailed(message);
			}
		});
	}

	/* ------------------------ 加载 ------------------------ */

	/** 后台执行加载，结果在UI线程先交给handleLoadResult再交给页面 */
	public void dispatchRequest(final LoadRequest request) {
		// SERIAL_EXECUTOR runs requests one after another in submission order, so a later request
		// never overtakes an earlier one.
		new AsyncTask<Void, Void, LoadResult>() {
			@Override
			protected LoadResult doInBackground(Void... params) {
				try {
					// Any exception in the subclass is logged and treated as no result.
					return loadDataAsync(request);
				} catch (Exception e) {
					AppLogger.log("exception", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(LoadResult result) {
				// Results are dropped after destroy or while the activity is finishing, so neither
				// handler runs on a page that is going away.
				if (result == null || destroyed || activity.isFinishing()) {
					return;
				}
				// A successful server-history page (type 23) records where the next page starts,
				// and loadHistory reuses that position.
				if (result.type == 23 && !result.isError) {
					roamStartId = result.orderBy;
				}
				handleLoadResult(result);
				if (chatCallback != null) {
					chatCallback.onDataLoaded(result);
				}
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/** 读取一条草稿（结果type 8） */
	protected LoadResult loadDraft(LoadRequest request) {
		LoadResult result = new LoadResult();
		result.type = request.type;
		if (request.draft != null) {
			try {
				// The draft's serverId is parsed as a long; a parse or lookup error leaves
				// result.draft null, but the typed result is still returned.
				result.draft = DraftDao.instance.findDraft(request.draft.draftType,
						Long.parseLong(request.draft.serverId));
			} catch (Exception e) {
				AppLogger.log("exception", e);
			}
		}
		return result;
	}

	/** 从第start条开始加载本地消息（0为首次加载） */
	public void loadMessages(int start) {
		LoadRequest request = new LoadRequest();
		// Type 3 reads local messages, with the start row carried in orderBy.
		request.type = 3;
		request.orderBy = start;
		dispatchRequest(request);
	}

	/** 讨论组首次加载；其他聊天与loadMessages相同 */
	public void loadDiscussMessages(int start) {
		loadMessages(start);
	}

	/** 加载某条消息之后的消息（结果type 4） */
	public void loadAfterMessageId(long id) {
		LoadRequest request = new LoadRequest();
		request.type = 4;
		request.startId = id;
		dispatchRequest(request);
	}

	/**
	 * 下拉加载更早的消息：本地有记录时从数据库读（type 3），需要服务端记录（漫游）时从服务端读（type 23）
	 */
	public void loadHistory(long loadOrderBy, boolean localLoad) {
		// Ignored while an earlier history request is unfinished.
		if (loadingMore) {
			return;
		}
		setLoadingMore(true);
		LoadRequest request = new LoadRequest();
		// Local paging needs both localLoad and no forced server loading; for example, localLoad
		// true with loadServerData true still gives type 23.
		request.type = localLoad && !loadServerData ? 3 : 23;
		// 服务端记录按消息id翻页，从上一页返回的位置继续；第一页从已显示的最早一条之前开始
		request.orderBy = request.type == 3 ? loadOrderBy : roamStartId > 0 ? roamStartId : oldestServerId();
		// For type 23 with roamStartId 0 and shown server ids 57 and 42, paging starts from 42.
		dispatchRequest(request);
	}

	/** 已显示的消息中最早一条的服务端id，没有时为0（从最新的开始） */
	private long oldestServerId() {
		long oldest = 0;
		for (IMBaseChatMessage message : loadedMessages) {
			// Non-positive ids are ignored, and the smallest positive id wins.
			if (message != null && message.msgServerId > 0 && (oldest == 0 || message.msgServerId < oldest)) {
				oldest = message.msgServerId;
			}
		}
		return oldest;
	}

	public void setLoadedMessages(List<IMBaseChatMessage> messages) {
		// null becomes an empty list, so oldestServerId never sees null.
		loadedMessages = messages == null ? new ArrayList<IMBaseChatMessage>() : messages;
	}

	public void setLoadingMore(boolean loadingMore) {
		this.loadingMore = loadingMore;
	}

	public void onLoadMoreFinished() {
		setLoadingMore(false);
		// In locate mode, any finished load marks locating as done.
		if (isLocateMode) {
			isLocateFinished = true;
		}
	}

	/** 回到页面时同步离开期间的消息：从第一条发送中的消息之前那条开始，没有则从最后一条开始 */
	public void syncMessages(List<IMBaseChatMessage> messages) {
		IMBaseChatMessage from = null;
		if (messages != null) {
			for (IMBaseChatMessage message : messages) {
				// Time rows are skipped, and the walk stops at the first sending message, leaving
				// from at the last settled message before it. For A, B, a sending C and D it gives
				// B; if the first message is sending, from stays null.
				if (message == null || message instanceof ImTimeBlockMessage) {
					continue;
				}
				if (message.sendStatus == SendStatus.SENDING) {
					break;
				}
				from = message;
			}
		}
		// null is passed on as it is, and the subclass decides what syncing from no message means.
		syncFromMessage(from);
	}

	/** 把可见消息标记为已读并上报 */
	public void sendReadReceipt() {
		LoadRequest request = new LoadRequest();
		request.type = 2;
		dispatchRequest(request);
	}

	/** 一条新显示的消息标记已读 */
	public void reportMessageRead(IMBaseChatMessage message) {
		LoadRequest request = new LoadRequest();
		request.type = 19;
		request.message = message;
		dispatchRequest(request);
	}

	/* ------------------------ 显示行 ------------------------ */

	/**
	 * 消息转成显示行：相隔超过BLOCK_INTERVAL的消息前插入时间行。lastOrderBy大于0时，
	 * 排序值不大于它的消息依次排到它后面。
	 */
	public List<IMBaseChatMessage> buildDisplayMessages(List<IMBaseChatMessage> messages, long lastOrderBy) {
		List<IMBaseChatMessage> rows = new ArrayList<IMBaseChatMessage>();
		if (messages == null) {
			return rows;
		}
		// 按排序值从旧到新排列后再插时间行（本地查询是从新到旧返回的）
		List<IMBaseChatMessage> sorted = new ArrayList<IMBaseChatMessage>(messages);
		// Sorting works on a copy, so the caller's list keeps its order, though message orderBy
		// values may be changed below.
		Collections.sort(sorted, new Comparator<IMBaseChatMessage>() {
			@Override
			public int compare(IMBaseChatMessage a, IMBaseChatMessage b) {
				// Null entries sort as orderBy 0 and are later skipped.
				long x = a == null ? 0 : a.orderBy;
				long y = b == null ? 0 : b.orderBy;
				// 排序值相同的按本地id，与本地查询的次序一致
				return x != y ? (x < y ? -1 : 1) : (a == null || b == null ? 0 : Integer.compare(a.id, b.id));
			}
		});
		// order holds the last value assigned and grows only when a message is renumbered.
		long order = lastOrderBy;
		IMBaseChatMessage prev = null;
		for (IMBaseChatMessage message : sorted) {
			if (message == null || message instanceof ImTimeBlockMessage) {
				continue;
			}
			// With lastOrderBy 10, messages at 8, 9 and 15 become 11 and 12, and 15 stays, so the
			// lower-numbered ones land right after the existing list.
			if (lastOrderBy > 0 && message.orderBy <= order) {
				message.orderBy = ++order;
			}
			// The first message always gets a time row; later ones get one only when their
			// createdTime is more than BLOCK_INTERVAL after the previous message's.
			if (prev == null || message.createdTime - prev.createdTime > ImTimeBlockMessage.BLOCK_INTERVAL) {
				rows.add(new ImTimeBlockMessage(message.createdTime, message.orderBy));
			}
			rows.add(message);
			prev = message;
		}
		return rows;
	}

	/** 显示列表中最后一条消息的排序值 */
	public long getLastOrderBy(List<IMBaseChatMessage> messages) {
		// Takes the largest orderBy among real messages, ignoring time rows; an empty or null list
		// gives 0.
		long last = 0;
		if (messages != null) {
			for (IMBaseChatMessage message : messages) {
				if (message != null && !(message instanceof ImTimeBlockMessage) && message.orderBy > last) {
					last = message.orderBy;
				}
			}
		}
		return last;
	}

	/** 新消息加到列表之前：与上一条相隔太久时先加一个时间行 */
	public void beforeMessageAdded(IMBaseChatMessage message, List dataSource) {
		IMBaseChatMessage last = null;
		// Walks back past trailing time rows to the last real message.
		for (int i = dataSource.size() - 1; i >= 0; i--) {
			Object o = dataSource.get(i);
			if (o instanceof IMBaseChatMessage && !(o instanceof ImTimeBlockMessage)) {
				last = (IMBaseChatMessage) o;
				break;
			}
		}
		// Must be called before the message itself is added, since the time row has to come before
		// it.
		if (last == null || message.createdTime - last.createdTime > ImTimeBlockMessage.BLOCK_INTERVAL) {
			dataSource.add(new ImTimeBlockMessage(message.createdTime, message.orderBy));
		}
	}

	/** 能显示的消息：有发送者和内容类型；单聊消息还要有接收者 */
	public boolean isValidMessage(IMBaseChatMessage message) {
		if (message == null || message.from == null || message.contentType == null) {
			return false;
		}
		// Messages that are not single-chat messages pass with only a sender and a content type.
		return !(message instanceof IMUserChatMessage) || ((IMUserChatMessage) message).to != null;
	}

	public long getLocateMessageId() {
		return targetSid;
	}

	/* ------------------------ 标题栏和状态 ------------------------ */

	public void refreshTitleBar() {
		if (chatViews.backView != null) {
			// The listener is set again on each refresh; a missing back view gets no handler.
			chatViews.backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.onBackPressed();
				}
			});
		}
	}

	public void setTitle(String title) {
		if (chatViews.titleView != null) {
			chatViews.titleView.setText(title);
		}
	}

	public TextView getTitleView() {
		return chatViews.titleView;
	}

	public View getTitleRightView() {
		return chatViews.titleRightButton;
	}

	public View getTitleBackView() {
		return chatViews.backView;
	}

	public boolean isEarpieceOn() {
		return earpieceMode;
	}

	public SendDelegate getSender() {
		return sendDelegate;
	}

	public void request(LoadRequest request) {
		dispatchRequest(request);
	}

	public void setInputEnabled(boolean enable) {
		chatViews.inputBar.setEnabled(enable);
	}

	/** 加载失败：顶部提示可点击重试 */
	public void showLoadFailed(View.OnClickListener retry) {
		// Clears the loading flag. Tapping the tip then calls retry, until resetLoadState removes
		// the listener.
		loadingShown = false;
		if (chatViews.loadTipView != null) {
			chatViews.loadTipView.setText(R.string.im_load_failed_retry);
			chatViews.loadTipView.setVisibility(View.VISIBLE);
			chatViews.loadTipView.setOnClickListener(retry);
		}
	}

	public void resetLoadState() {
		// Clears the history guard, hides the retry tip and shows the loading dialog again.
		loadingMore = false;
		if (chatViews.loadTipView != null) {
			chatViews.loadTipView.setOnClickListener(null);
			chatViews.loadTipView.setVisibility(View.GONE);
		}
		showLoading();
	}

	protected void showLoading() {
		loadingShown = true;
		activity.showLoading(R.string.im_loading);
	}

	public boolean isLoadingShown() {
		return loadingShown;
	}

	public void hideLoading() {
		// Ends the dialog that showLoading opened, through the activity.
		loadingShown = false;
		activity.showLoadingIndicator();
	}

	/* ------------------------ 子类按需覆盖 ------------------------ */

	/** 适配器已挂上列表：先把可见消息上报已读 */
	public void onAdapterAttached() {
		// By default, read status is reported as soon as the adapter is attached; subclasses may
		// override this.
		sendReadReceipt();
	}

	/** 用户触摸列表 */
	public void onUserTouch() {
	}

	/** 是否已在聊天中（讨论组未加入时为false） */
	public boolean isJoined() {
		return true;
	}

	public void joinDiscuss() {
	}

	public void onDiscussActivated(List<IMBaseChatMessage> messages) {
	}

	public void refreshGroupState() {
	}

	public void startJobSync() {
	}
}
