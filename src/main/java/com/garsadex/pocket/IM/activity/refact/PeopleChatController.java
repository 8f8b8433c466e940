/*
 * Runs a group chat screen. It reads the group from the intent, loads and pages messages from the
 * local store or the server, keeps a per-group draft in step with the input box, and sends group
 * messages. UI methods build a LoadRequest with a numeric type and hand it to dispatchRequest.
 * loadDataAsync switches on that type to do the storage or network work and returns a LoadResult
 * for the base class to process. Outgoing messages go through the inner GroupSender, which checks
 * the user and group, builds the message and queues it as a type 11 request.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.groupchat.GroupChatGridActivity;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.refact.sender.GroupMessageSender;
import com.garsadex.pocket.IM.activity.refact.sender.ImStateCallback;
import com.garsadex.pocket.IM.activity.refact.sender.SendCallback;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.IM.net.AbstractMessageHolder;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.vo.MessageQueryResult;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.draft.dao.DraftDao;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.service.PushMessageHandler;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.utils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 群聊的控制器：群消息的本地加载、漫游、草稿和发送
 */
public class PeopleChatController extends CommonChatController<Group> {

	protected final GroupChatMessageDao groupDao = GroupChatMessageDao.INSTANCE;

	protected Group group;

	/**
	 * Set by setUploaderCallback and passed to each send request handled in loadDataAsync.
	 */
	private ImStateCallback uploaderCallback;

	public PeopleChatController(MoaChatActivity chatActivity, ImageLoader imageLoader) {
		super(chatActivity, imageLoader);
		// Replaces the base send delegate, so send calls go through GroupSender.
		sendDelegate = new GroupSender();
	}

	@Override
	public Group getChatTarget() {
		return group;
	}

	@Override
	public void parseIntent(Intent intent) {
		super.parseIntent(intent);
		group = intent.getParcelableExtra("entity");
		orderBy = intent.getLongExtra("orderby", 0);
		loadServerData = intent.getBooleanExtra("load_server_data", false);
	}

	@Override
	public boolean isDataValid() {
		// A group is required and its serverId must be positive; 0 or a negative id counts as
		// invalid.
		return group != null && group.serverId > 0;
	}

	/** 打印群信息（点击标题区时） */
	public void logChatInfo() {
		if (group != null) {
			AppLogger.log("PeopleChatController", "group:" + group.serverId + " name:" + group.name + " type:"
					+ group.type + " members:" + (group.memberIds == null ? group.memberCount : group.memberIds.size()));
		}
	}

	@Override
	public void refreshTitleBar() {
		super.refreshTitleBar();
		if (chatViews.titleSubView != null) {
			chatViews.titleSubView.setVisibility(View.GONE);
		}
		if (chatViews.saveDataButton != null) {
			chatViews.saveDataButton.setVisibility(View.GONE);
		}
		// Assumes group is non-null at this point.
		setTitle(group.name);
		chatViews.titleRightImage.setImageResource(R.drawable.title_setting);
		chatViews.titleRightImage.setVisibility(View.VISIBLE);
		chatViews.titleRightButton.setVisibility(View.VISIBLE);
		chatViews.titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// settingsIntent can be overridden, so subclasses choose which settings page this
				// button opens.
				activity.startActivity(settingsIntent());
			}
		});
	}

	/** 标题栏右侧打开的设置页：群聊设置(成员、消息提醒、退出) */
	protected Intent settingsIntent() {
		Intent settings = new Intent(activity, GroupChatGridActivity.class);
		settings.putExtra("gid", group.serverId);
		return settings;
	}

	@Override
	public LoadResult loadDataAsync(LoadRequest request) {
		// type is copied so the caller can tell which request this result answers, also when the
		// case does nothing or throws.
		LoadResult result = new LoadResult();
		result.type = request.type;
		try {
			switch (request.type) {
			case 2: // 全部已读
				groupDao.markAllRead(group.serverId);
				break;
			case 3: { // 本地记录，从已显示的条数往前一页
				long count = 20L;
				// On the first page (orderBy 0) with a target message to jump to, the page grows
				// to reach it. If countFrom puts the target at 35, then 35 messages are loaded
				// instead of 20; a count below 20 keeps 20.
				if (targetSid > 0 && request.orderBy == 0) {
					count = Math.max(count, countFrom(targetSid));
				}
				result.messages = valid(groupDao.queryGroupMessages(group.serverId, request.orderBy, count));
				result.orderBy = request.orderBy;
				break;
			}
			case 4: // 某条之后的消息
				result.messages = valid(groupDao.queryMessagesFrom(request.startId, group.serverId));
				break;
			case 6: // 保存草稿
				// A save result of 0 or less counts as failure and is only logged.
				if (request.draft != null && DraftDao.instance.save(request.draft) <= 0) {
					Log.i("PeopleChatController", "insert draft fail!");
				}
				break;
			case 7: // 删除草稿
				// The delete runs only when findIdAndDedupe returns a non-zero value.
				if (request.draft != null && DraftDao.instance.findIdAndDedupe(request.draft) != 0) {
					DraftDao.instance.delete(request.draft);
				}
				break;
			case 8: // 读取草稿
				return loadDraft(request);
			case 9: // 同步群消息
				// Pulls 20 messages starting from 0. The callback only logs the outcome, so this
				// case returns a result with no messages.
				new ChatMessageSender().loadGroupRoamMessages(group.serverId, 0, 20, new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
						AppLogger.log("PeopleChatController", "group sync finished, error:" + callbackResult.isError);
					}
				}, false);
				break;
			case 11: // 发送
			case 12: // 发送图片
				if (request.groupOutgoing != null) {
					new GroupMessageSender().send(request.groupOutgoing, uploaderCallback);
				}
				break;
			case 19: { // 一条消息已读
				IMBaseChatMessage message = request.message;
				// Only unread group messages are changed and written back, so repeated calls write
				// nothing.
				if (message instanceof IMGroupChatMessage && !message.isRead) {
					message.isRead = true;
					groupDao.update((IMGroupChatMessage) message);
				}
				break;
			}
			case 23: { // 服务端漫游记录
				final LoadResult roam = result;
				// request.orderBy is the paging cursor. The next cursor is stored from data.nextId
				// so the following request continues from there.
				new ChatMessageSender().loadGroupRoamMessages(group.serverId, request.orderBy, 20, new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
						// The callback fills the same result object that is returned at the end.
						roam.isError = callbackResult.isError;
						roam.errorCode = callbackResult.errorCode;
						if (!callbackResult.isError && callbackResult.data instanceof MessageQueryResult) {
							MessageQueryResult data = (MessageQueryResult) callbackResult.data;
							roam.messages = valid(data.list);
							// 本地已有的漫游消息保存时被跳过，没有标记自己发的
							for (IMBaseChatMessage m : roam.messages) {
								m.selfMessage = m.from.serverId == MoaApplication.getInstance().getCurrentUserId();
							}
							roam.orderBy = data.nextId;
						}
					}
				}, false);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			AppLogger.log("exception", e);
		}
		return result;
	}

	/** 定位到某条消息需要加载的条数 */
	private long countFrom(long msgServerId) {
		try {
			// Counts in the order the DAO returns messages, up to and including the first whose id
			// is at or below the target. For example, ids 50, 45, 40 with target 42 give 3. If
			// none match, n is the full count; on error it is 0, which the caller's max turns back
			// into 20.
			List<IMGroupChatMessage> all = groupDao.queryGroupMessages(group.serverId, 0, Integer.MAX_VALUE);
			long n = 0;
			for (IMGroupChatMessage m : all) {
				n++;
				if (m.msgServerId <= msgServerId) {
					break;
				}
			}
			return n;
		} catch (Exception e) {
			AppLogger.log("exception", e);
			return 0;
		}
	}

	protected List<IMBaseChatMessage> valid(List<? extends IMBaseChatMessage> list) {
		// Always returns a new list, empty for a null input, so callers can iterate and assign it
		// without null checks.
		List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
		if (list != null) {
			for (IMBaseChatMessage m : list) {
				if (isValidMessage(m)) {
					messages.add(m);
				}
			}
		}
		return messages;
	}

	@Override
	public boolean addIncomingMessage(IMBaseChatMessage im, List dataSource) {
		if (!(im instanceof IMGroupChatMessage) || group == null) {
			return false;
		}
		IMGroupChatMessage message = (IMGroupChatMessage) im;
		// Rejects messages of other groups, invalid ones, and ones already in the list; contains
		// relies on the message's equals.
		if (message.groupServerId != group.serverId || !isValidMessage(im) || dataSource.contains(message)) {
			return false;
		}
		// The hook runs before the add, so it sees the list without the new message; the message
		// is then reported as read.
		beforeMessageAdded(message, dataSource);
		dataSource.add(message);
		reportMessageRead(message);
		return true;
	}

	/** 已读回执只用于单聊 */
	@Override
	public void updateReadStatus(long targetServerId, long messageServerId, List dataSource) {
	}

	@Override
	public void syncFromMessage(IMBaseChatMessage from) {
		AppLogger.log("PeopleChatController", "群聊开始同步im消息:" + (from == null ? "all" : String.valueOf(from.msgServerId)));
		LoadRequest request = new LoadRequest();
		// Handled as the type 9 case of loadDataAsync.
		request.type = 9;
		request.message = from;
		dispatchRequest(request);
	}

	protected Draft newDraft() {
		Draft draft = new Draft();
		draft.draftType = Draft.DraftType.Chat_Group;
		draft.serverId = String.valueOf(group.serverId);
		return draft;
	}

	@Override
	public Draft saveDraft() {
		LoadRequest request = new LoadRequest();
		// Dispatches a type 8 request, which loadDataAsync hands to loadDraft; null is returned to
		// the caller.
		request.type = 8;
		request.draft = newDraft();
		dispatchRequest(request);
		return null;
	}

	@Override
	public void onInputChanged(Editable s) {
		Draft draft = newDraft();
		LoadRequest request = new LoadRequest();
		// Only spaces and newlines are stripped for the emptiness test. If anything remains, the
		// untrimmed text is saved (type 6); otherwise the draft is deleted (type 7). Two spaces
		// and a newline therefore delete the draft.
		if (s.toString().replace(" ", "").replace("\n", "").length() > 0) {
			draft.content = s.toString();
			request.type = 6;
		} else {
			request.type = 7;
		}
		request.draft = draft;
		dispatchRequest(request);
	}

	@Override
	public void setChatMode(@NonNull MoaChatActivity.ChatMode mode) {
		boolean edit = mode == MoaChatActivity.ChatMode.Edit;
		// INVISIBLE rather than GONE keeps the title bar layout from shifting when the mode
		// changes.
		chatViews.backView.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
		chatViews.cancelEditView.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
		chatViews.titleRightImage.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void updateCurrentChat() {
		// A fresh callbacks object is stored even when group is null, and then it holds only its
		// defaults.
		MoaApplication.AppCallbacks callbacks = new MoaApplication.AppCallbacks();
		if (group != null) {
			callbacks.targetType = MoaApplication.AppCallbacks.TargetType.GROUP;
			callbacks.targetId = group.serverId;
		}
		SessionState.getInstance().appCallbacks = callbacks;
	}

	@Override
	public void onStartChat() {
		PushMessageHandler.onEnterChat(group.serverId);
	}

	@Override
	public void setUploaderCallback(ImStateCallback call) {
		// Registers the callback for this group with imStateHolder and keeps it for later type 11
		// and 12 requests.
		imStateHolder.setCurrentImStateCallback(group, call);
		uploaderCallback = call;
	}

	public boolean isSendable() {
		// Requires a current contact and a group; GroupSender shows an error toast when this is
		// false.
		return MoaApplication.getInstance().getCurrentContact() != null && group != null;
	}

	/** 群消息的发送委托 */
	public class GroupSender extends CommonChatController<Group>.SendDelegate {

		private boolean check() {
			if (!isSendable()) {
				Toast.makeText(activity, R.string.msg_send_error, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		@Override
		public void sendText(String content) {
			// Empty text returns before check, so it shows no toast.
			if (TextUtils.isEmpty(content) || !check()) {
				return;
			}
			send(ChatMessageFactory.createGroupMessage(content, group, IMContentType.TXT));
		}

		@Override
		public void sendFile(File file, int imType, int voiceSeconds) {
			if (check()) {
				send(ChatMessageFactory.createGroupFileMessage(file, group, imType, voiceSeconds));
			}
		}

		@Override
		public void sendLocation(String content) {
			if (check()) {
				send(ChatMessageFactory.createGroupMessage(content, group, IMContentType.LOCATION));
			}
		}

		@Override
		public void sendUserCard(String content) {
			if (check()) {
				send(ChatMessageFactory.createGroupMessage(content, group, IMContentType.CT_USER_CARD));
			}
		}

		@Override
		public void sendPicture(BitmapUtils.CompResult res, BitmapUtils.CompResult thumbRes, SendCallback uploader) {
			if (check()) {
				// Built with the thumbnail and image type 0, then queued like text.
				send(ChatMessageFactory.createGroupPictureMessage(res, thumbRes, 0, group));
			}
		}

		@Override
		public void sendPictureAt(BitmapUtils.CompResult compResult, int imageType, SendCallback uploader) {
			if (check()) {
				// Built with no thumbnail and with the caller's image type.
				send(ChatMessageFactory.createGroupPictureMessage(compResult, null, imageType, group));
			}
		}

		/** 单聊消息不会进群聊页 */
		@Override
		public void dispatchSend(ImMessageHolder outgoingMessage, boolean fromUi) {
			// Single-chat holders are only logged and are not sent from a group screen.
			AppLogger.log("PeopleChatController", "user message in group chat ignored");
		}

		@Override
		public void sendPictureMessage(ImMessageHolder outgoingMessage, SendCallback uploader) {
			AppLogger.log("PeopleChatController", "user picture in group chat ignored");
		}

		@Override
		protected void resendOther(AbstractMessageHolder holder) {
			// Only GroupMsgRequest holders are resent; other kinds are ignored.
			if (holder instanceof GroupMsgRequest) {
				send((GroupMsgRequest) holder);
			}
		}

		private void send(GroupMsgRequest request) {
			LoadRequest load = new LoadRequest();
			// Type 11 queues the request for loadDataAsync, which sends it with GroupMessageSender
			// and uploaderCallback.
			load.type = 11;
			load.groupOutgoing = request;
			dispatchRequest(load);
		}
	}
}
