package com.garsadex.pocket.IM.message;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 成员退出或被移出。自己退出的事件不显示
 */
public class DelMembersHandler extends GroupSystemEventHandler {

	public DelMembersHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content,
			StringBuilder text, List<Long> pids, List<String> names, ImPushHandler pushHandler) {
		super(message, group, sender, content, text, pids, names, pushHandler);
	}

	@Override
	public void handle() {
		setQuitEventType(pids, message);
		SystemMessageType type = message.systemMessageType;
		pushHandler.refreshGroupMembers(group, IMChatContent.SystemMsgKind.DEL_GROUP_MEMBERS, pids);
		if (type == SystemMessageType.I_QUIT_TEAM || type == SystemMessageType.I_QUIT_IM_GROUP
				|| type == SystemMessageType.I_QUIT_DISCUSS) {
			result = -1;
			return;
		}
		boolean quit = sender != null && pids != null && pids.contains(sender.serverId);
		if (quit) {
			setText(R.string.im_sys_quit, nameOf(sender));
		} else {
			setText(R.string.im_sys_remove, nameOf(sender), memberNames());
		}
		result = 1;
	}
}
