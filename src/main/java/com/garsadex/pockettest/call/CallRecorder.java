/*
 * Builds a one-line debug record of an outgoing call, "call <phone>" plus " to name(serverId)"
 * when a contact is given, and appends it to the LogRecorder singleton's log.
 */
package com.garsadex.pockettest.call;

import android.content.Context;

import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pockettest.activity.LogRecorder;

/**
 * 调试用: 记下从聊天界面拨出的电话, 在调试菜单的连接日志中可见。
 */
public class CallRecorder {

	public static void saveCall(Context context, String phone, Contact contact) {
		StringBuilder sb = new StringBuilder("call ").append(phone);
		if (contact != null) {
			sb.append(" to ").append(contact.name).append("(").append(contact.serverId).append(")");
		}
		LogRecorder.getInstance().appendLog(sb);
	}
}
