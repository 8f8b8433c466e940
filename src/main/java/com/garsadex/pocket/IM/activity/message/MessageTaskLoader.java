/*
 * Builds the conversation list in the background. A load first writes the newest local single-chat
 * and group messages into the conversation cache. It then turns each cache entry into an ImListVO,
 * sorted by MessageComparator. Finally it either folds discussion groups and ordinary
 * subscriptions into single rows for the message page, or keeps only subscriptions. The static
 * helpers are shared: MessageUpdateTaskLoader calls refreshCaches and MessageFragment calls
 * loadItems.
 */
package com.garsadex.pocket.IM.activity.message;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.GroupService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 加载会话列表。先按本地消息更新会话缓存，再把缓存转成列表项。
 * mode 1：消息页(讨论组合成一行，订阅号合成一行)；2、3：订阅号列表
 */
public class MessageTaskLoader extends AsyncTaskLoader<Object> {

	private static final String TAG = "MessageTaskLoader";

	public static final int MODE_RECENT = 1;

	private final int mode;

	public MessageTaskLoader(Context context, int mode) {
		super(context);
		this.mode = mode;
	}

	@Override
	protected void onStartLoading() {
		// Every start forces a fresh load; no earlier result is kept for redelivery.
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		// 重新加载时上一次加载可能还在跑：一次只跑一个，否则它会把读到的旧消息写回缓存，或同时新建同一会话的缓存
		synchronized (MessageTaskLoader.class) {
			refreshCaches();
			List<ImListVO> list = loadItems(getContext());
			// Mode 1 folds the list for the message page; any other mode returns only subscription
			// rows.
			return mode == MODE_RECENT ? foldForMessagePage(getContext(), list) : subscriptions(list);
		}
	}

	/**
	 * 用每个会话最新的消息更新会话缓存
	 */
	static void refreshCaches() {
		EntityConvert convert = new EntityConvert();
		MessageCacheDao dao = MessageCacheDao.instance;
		try {
			// Each conversation's newest message becomes its cache entry; a null conversion is
			// skipped.
			for (IMUserChatMessage m : ChatMessageDao.INSTANCE.queryLatestMessages()) {
				MessageCache cache = convert.toUserMessageCache(m);
				if (cache != null) {
					dao.saveOrUpdateCache(cache);
				}
			}
			for (IMGroupChatMessage m : GroupChatMessageDao.GroupMessageCounter.queryLatestMessages()) {
				// Group messages whose group is missing or deleted are not cached.
				m.group = findGroup(m.groupServerId);
				if (m.group == null) {
					continue;
				}
				MessageCache cache = convert.toGroupMessageCache(m);
				if (cache != null) {
					dao.saveOrUpdateCache(cache);
				}
			}
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
	}

	static Group findGroup(long serverId) {
		try {
			Group g = new GroupService().getGroup(serverId);
			// Missing, deleted and unreadable groups all come back as null.
			if (g == null || g.isDelete == IsDelete.YES) {
				return null;
			}
			return g;
		} catch (Exception e) {
			AppLogger.log(TAG, e);
			return null;
		}
	}

	/**
	 * 会话缓存转成列表项(不含已移除的会话和已不存在的群)
	 */
	static List<ImListVO> loadItems(Context context) {
		List<ImListVO> items = new ArrayList<ImListVO>();
		try {
			for (MessageCache cache : MessageCacheDao.instance.queryAll()) {
				if (cache.removed) {
					continue;
				}
				ImListVO vo = toListVO(cache);
				if (vo != null) {
					items.add(vo);
				}
			}
		} catch (Exception e) {
			AppLogger.log(TAG, e);
		}
		Collections.sort(items, new MessageComparator());
		return items;
	}

	static ImListVO toListVO(MessageCache cache) throws Exception {
		ImListVO vo = new ImListVO();
		vo.id = cache.serverId;
		vo.imType = cache.imType;
		vo.name = cache.name;
		vo.content = cache.latestContent;
		vo.senderName = cache.latestMessageFromName;
		vo.msgServerId = cache.latestMessageSId;
		vo.createdTime = cache.createdTime;
		vo.sendStatus = cache.sendStatus;
		vo.draft = cache.draftContent;
		vo.hasDraft = !TextUtils.isEmpty(cache.draftContent);
		if (MessageCacheDao.isUserType(cache.imType)) {
			Contact contact = ChatMessageDao.storedContact(cache.serverId);
			// A contact that is not stored locally is rebuilt from the id, name and labels kept in
			// the cache entry.
			if (contact == null) {
				contact = new Contact();
				contact.serverId = cache.serverId;
				contact.name = cache.name;
				contact.thumbLabel = cache.labels;
			}
			vo.contact = contact;
			// The unread count is the unread messages in the message table plus the count stored
			// in the cache entry.
			vo.unreadCount = (int) ChatMessageDao.INSTANCE.countUnread(cache.serverId) + cache.unreadCount;
		} else {
			Group group = findGroup(cache.serverId);
			if (group == null) {
				// A vanished group drops the row; loadItems skips the null.
				return null;
			}
			vo.group = group;
			if (group.type == GroupType.IM_GROUP) {
				List<Contact> members = new GroupMemberDao().getMembers(group.serverId);
				// Only regular IM groups get members, at most the first three returned.
				vo.members.addAll(members.size() > 3 ? members.subList(0, 3) : members);
			}
			vo.unreadCount = (int) GroupChatMessageDao.GroupMessageCounter.getUnreadCount(cache.serverId)
					+ cache.unreadCount;
		}
		vo.showBadge = vo.unreadCount > 0;
		return vo;
	}

	/**
	 * 消息页：所有讨论组合成最新的那一行，不在消息页单独显示的订阅号合成一行
	 */
	static List<ImListVO> foldForMessagePage(Context context, List<ImListVO> list) {
		List<ImListVO> result = new ArrayList<ImListVO>();
		ImListVO discuss = null;
		ImListVO subscription = null;
		for (ImListVO vo : list) {
			// The input is newest first, so the discussion group that is kept is the most recent
			// one, and later ones only add their unread counts.
			if (vo.imType == ImType.DISCUSSGROUP) {
				if (discuss == null) {
					discuss = vo;
					result.add(vo);
				} else {
					discuss.unreadCount += vo.unreadCount;
					discuss.showBadge = discuss.unreadCount > 0;
				}
			} else if (vo.imType == ImType.SUBSCRIPTION_NUMBER && !SpecialIds.SPECIAL_IDS.contains(vo.id)) {
				if (subscription == null) {
					// The synthetic row takes its content, time and message id from the newest
					// ordinary subscription and sits at that subscription's position. The unread
					// counts of all of them, that first one included, are summed: 2, 0 and 3 give
					// 5 and a badge.
					subscription = new ImListVO();
					subscription.imType = ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST;
					subscription.name = context.getString(R.string.subscription_number);
					subscription.content = vo.name + ":" + (vo.content == null ? "" : vo.content);
					subscription.createdTime = vo.createdTime;
					subscription.msgServerId = vo.msgServerId;
					result.add(subscription);
				}
				subscription.unreadCount += vo.unreadCount;
				subscription.showBadge = subscription.unreadCount > 0;
			} else {
				result.add(vo);
			}
		}
		return result;
	}

	static List<ImListVO> subscriptions(List<ImListVO> list) {
		List<ImListVO> result = new ArrayList<ImListVO>();
		for (ImListVO vo : list) {
			if (vo.imType == ImType.SUBSCRIPTION_NUMBER) {
				result.add(vo);
			}
		}
		return result;
	}
}
