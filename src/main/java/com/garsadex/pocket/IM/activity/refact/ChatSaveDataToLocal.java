/*
 * Fetches one page of roamed messages with a contact from the server into local storage. It
 * delegates to ChatMessageSender with a page size of 20, and the results go to the given callback.
 */
package com.garsadex.pocket.IM.activity.refact;

import android.content.Context;

import com.garsadex.pocket.IM.message.ChatMessageSender;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 把与某联系人的漫游消息从服务端拉到本地库（一页），结果是MessageQueryResult：本页消息和下一页的起点
 */
public class ChatSaveDataToLocal {

	/** 每页条数 */
	public static final int PAGE_SIZE = 20;

	private final Context context;

	public ChatSaveDataToLocal(Context context) {
		this.context = context;
	}

	/**
	 * 在调用线程上同步拉取；startId为0时从最新的消息开始，小于0表示没有更多
	 */
	public void saveToLocal(long contactServerId, long startId, Contact contact, ResultCallback callback) {
		// The context is used only to name the caller in the log line.
		AppLogger.log("ChatSaveDataToLocal", "roam " + (contact == null ? contactServerId : contact.name) + " from "
				+ startId + " in " + context.getClass().getSimpleName());
		new ChatMessageSender().loadUserRoamMessages(contactServerId, startId, PAGE_SIZE, callback, false);
	}
}
