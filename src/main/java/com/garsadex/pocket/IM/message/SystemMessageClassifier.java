/*
 * Sets systemMessageType on a group chat message from four inputs: the group type, whether the
 * sender is the current user, the event's member id list and, for add events, the message's server
 * id. Each of the four methods covers one event kind: add, quit, manager transfer or destroy. If
 * the group type is not one the method tests, the field is left unchanged. The current user id is
 * read from MoaApplication on each call, and group and from are dereferenced without null checks.
 */
package com.garsadex.pocket.IM.message;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;

import java.util.List;

public class SystemMessageClassifier {

	/**
	 * A msgServerId of exactly 11 selects the creation types here; no other value does.
	 */
	protected void setAddEventType(List<Long> memberIds, IMGroupChatMessage imGroupChatMessage) {
		long msgServerId = imGroupChatMessage.msgServerId;
		long fromID = imGroupChatMessage.from.serverId;
		long myID = MoaApplication.getInstance().getCurrentUserId();
		Group g = imGroupChatMessage.group;
		// CUSTOMER and AUTHENTICATION share the same rules.
		if (g.type == GroupType.CUSTOMER || g.type == GroupType.AUTHENTICATION) {
			// If the user sends with id 11 and the list is [me], the type is
			// I_CREATE_TEAM_ONE_MEMBER; with [me, 42] it is I_CREATE_TEAM_MULTI_MEMBER. Cases that
			// match no test fall to I_ADD_OTHER_TO_TEAM, including ids below 11 and id 11 without
			// me in the list.
			if (fromID == myID) {
				if (msgServerId == 11 && memberIds.size() == 1 && memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_CREATE_TEAM_ONE_MEMBER;// 自己创建并且只包含自己
				} else if (msgServerId == 11 && memberIds.size() > 1 && memberIds.contains(myID)) {
					// 创建并包含自己
					imGroupChatMessage.systemMessageType = SystemMessageType.I_CREATE_TEAM_MULTI_MEMBER;
				} else if (msgServerId > 11 && memberIds.size() == 1 && memberIds.contains(myID)) {
					// An id above 11 with only me in the list is a join for AUTHENTICATION groups
					// and an error type for CUSTOMER groups.
					if (g.type == GroupType.AUTHENTICATION) {
						imGroupChatMessage.systemMessageType = SystemMessageType.I_JOIN_TEAM;
					} else {
						imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_I_JOIN_TEAM;
					}
				} else if (msgServerId > 11 && memberIds.contains(myID)) {
					// 自己将自己加入群
					imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_I_JOIN_TEAM;
				} else {
					// 自己邀请别人
					imGroupChatMessage.systemMessageType = SystemMessageType.I_ADD_OTHER_TO_TEAM;
				}
			} else {
				// Id 11 means creation whatever the list holds. Otherwise me in the list is
				// checked before the sender, and the private-team error applies only to CUSTOMER
				// groups.
				if (msgServerId == 11) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_CREATE_TEAM;// 别人新建群
				} else if (memberIds.contains(myID)) {
					// 别人邀请自己
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_ADD_I_TO_TEAM;
				} else if (memberIds.contains(fromID) && g.type == GroupType.CUSTOMER) {
					// 私客群在群成员中出现主动拉取自己的情况
					imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_PRIVATE_TEAM;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_ADD_OTHER_TO_TEAM;// 别人邀请别人
				}
			}
		} else if (g.type == GroupType.IM_GROUP) {
			if (fromID == myID) {
				if (msgServerId == 11) { // 自己新建群
					imGroupChatMessage.systemMessageType = SystemMessageType.I_CREATE_IM_GROUP_MULTI_MEMBER;
				} else if (memberIds.contains(fromID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_I_ADD_I_TO_IM_GROUP;
				} else {
					// 自己邀请别人
					imGroupChatMessage.systemMessageType = SystemMessageType.I_ADD_OTHER_TO_IM_GROUP;
				}
			} else {
				if (msgServerId == 11) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_CREATE_IM_GROUP;// 别人新建群
				} else {
					// Me in the list wins over the sender in the list, so a list holding both is
					// typed as adding me.
					if (memberIds.contains(myID)) {
						// 别人邀请自己
						imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_ADD_I_TO_IM_GROUP;
					} else if (memberIds.contains(fromID)) {
						// 发送者自己出现在被邀请的成员中
						imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_IM_GROUP;
					} else {
						// 别人邀请别人
						imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_ADD_OTHER_TO_IM_GROUP;
					}
				}
			}
		} else if (g.type == GroupType.JOB_RELATED) {
			// JOB_RELATED looks only at the sender and ignores both the list and the id.
			if (fromID == myID) {
				imGroupChatMessage.systemMessageType = SystemMessageType.I_JOIN_DISCUSS;
			} else {
				imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_JOIN_DISCUSS;
			}
		}
	}

	protected void setQuitEventType(List<Long> memberIds, IMGroupChatMessage imGroupChatMessage) {
		long fromID = imGroupChatMessage.from.serverId;
		long myID = MoaApplication.getInstance().getCurrentUserId();

		Group g = imGroupChatMessage.group;
		if (g.type == GroupType.CUSTOMER || g.type == GroupType.AUTHENTICATION) {
			if (fromID == myID) {
				if (memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_QUIT_TEAM;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_PUSH_OTHER_FROM_TEAM;
				}
			} else {
				if (memberIds.contains(fromID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_QUIT_TEAM;
				} else if (memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_PUSH_I_FROM_TEAM;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_PUSH_OTHER_FROM_TEAM;
				}
			}
		} else if (g.type == GroupType.IM_GROUP) {
			if (fromID == myID) {
				if (memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_QUIT_IM_GROUP;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_PUSH_OTHER_FROM_IM_GROUP;
				}
			} else {
				if (memberIds.contains(fromID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_QUIT_IM_GROUP;
				} else if (memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_PUSH_I_FROM_IM_GROUP;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_PUSH_OTHER_FROM_IM_GROUP;
				}
			}
		} else if (g.type == GroupType.JOB_RELATED) {
			if (fromID == myID) {
				imGroupChatMessage.systemMessageType = SystemMessageType.I_QUIT_DISCUSS;
			} else {
				imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_QUIT_DISCUSS;
			}
		}
	}

	/**
	 * Only CUSTOMER and AUTHENTICATION groups are typed here.
	 */
	protected void setTransferEventType(List<Long> memberIds, IMGroupChatMessage imGroupChatMessage) {
		long fromID = imGroupChatMessage.from.serverId;
		long myID = MoaApplication.getInstance().getCurrentUserId();

		Group g = imGroupChatMessage.group;
		if (g.type == GroupType.CUSTOMER || g.type == GroupType.AUTHENTICATION) {
			if (fromID == myID) {
				if (!memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.I_TRANSFER_MANAGER_TO_OTHER;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.ERROR_DATA;
				}
			} else {
				if (memberIds.contains(myID)) {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_TRANSFER_MANAGER_TO_I;
				} else {
					imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_TRANSFER_MANAGER_TO_OTHER;
				}
			}
		}
	}

	/**
	 * The member list is not read for destroy events.
	 */
	protected void setDestroyEventType(List<Long> memberIds, IMGroupChatMessage imGroupChatMessage) {
		long fromID = imGroupChatMessage.from.serverId;
		long myID = MoaApplication.getInstance().getCurrentUserId();

		Group g = imGroupChatMessage.group;
		if (g.type == GroupType.CUSTOMER || g.type == GroupType.AUTHENTICATION) {
			if (fromID == myID) {
				imGroupChatMessage.systemMessageType = SystemMessageType.I_DESTORY_TEAM;
			} else {
				imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_DESTORY_TEAM;
			}
		} else if (g.type == GroupType.IM_GROUP) {
			if (fromID == myID) {
				imGroupChatMessage.systemMessageType = SystemMessageType.I_DESTORY_IM_GROUP;
			} else {
				imGroupChatMessage.systemMessageType = SystemMessageType.OTHER_DESTORY_IM_GROUP;
			}
		} else if (g.type == GroupType.JOB_RELATED) {
			// JOB_RELATED gets one type whoever sends the message.
			imGroupChatMessage.systemMessageType = SystemMessageType.DESTROY_DISCUSS;
		}
	}

}
