/*
 * Decides whether a group chat message returned by the server is shown, with one rule set for team
 * event lists and one for group-creation results. Both drop deleted messages, keep every
 * non-system message, and keep a system message only when its type is in a short allowed set.
 */
package com.garsadex.pocket.IM;

import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.common.pojo.IsDelete;

public class ChatMessageFilter {

	/**
	 * 团队 接口 返回的群聊信息 根据业务需求过滤
	 * 
	 * @param msg
	 *            接口返回的群聊信息
	 * @return 是否需要显示
	 */
	public static boolean isTeamEventVisible(IMGroupChatMessage msg) {
		if (msg.isDelete == IsDelete.YES) {
			return false;
		}
		/* 非系统消息都显示 */
		if (msg.contentType != IMContentType.SYSTEM) {
			return true;
		}
		// Only SYSTEM messages reach this point. For example, a SYSTEM message of type
		// I_DESTORY_TEAM returns true, and any unlisted system type falls through to false.
		if (msg.contentType == IMContentType.SYSTEM) {
			/* 系统消息只显示团队相关的几类 */
			if (msg.systemMessageType == SystemMessageType.OTHER_PUSH_I_FROM_TEAM || msg.systemMessageType == SystemMessageType.OTHER_PUSH_I_FROM_IM_GROUP
					|| msg.systemMessageType == SystemMessageType.I_DESTORY_TEAM
					|| msg.systemMessageType == SystemMessageType.OTHER_DESTORY_TEAM
					|| msg.systemMessageType == SystemMessageType.OTHER_TRANSFER_MANAGER_TO_I) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建群聊 接口 返回的群聊信息 根据业务需求过滤
	 * 
	 * @param msg
	 *            接口返回的群聊信息
	 * @return 是否需要显示
	 */
	public static boolean isGroupCreatedVisible(IMGroupChatMessage msg) {
		if (msg.isDelete == IsDelete.YES) {
			return false;
		}
		/* 非系统消息都显示 */
		if (msg.contentType != IMContentType.SYSTEM) {
			return true;
		}
		if (msg.contentType == IMContentType.SYSTEM) {
			/*创建群聊*/
			if (msg.systemMessageType == SystemMessageType.I_CREATE_IM_GROUP_MULTI_MEMBER) {
				return true;
			}
		}
		return false;
	}

}
