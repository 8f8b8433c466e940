package com.garsadex.pocket.IM.message;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 群里加入了成员。判定为错误数据的事件不显示
 */
public class AddMembersHandler extends GroupSystemEventHandler {

	public AddMembersHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content,
			StringBuilder text, List<Long> pids, List<String> names, ImPushHandler pushHandler) {
		super(message, group, sender, content, text, pids, names, pushHandler);
	}

	@Override
	public void handle() {
		setAddEventType(pids, message);
		SystemMessageType type = message.systemMessageType;
		if (type == SystemMessageType.ERROR_I_JOIN_TEAM || type == SystemMessageType.ERROR_I_ADD_I_TO_IM_GROUP
				|| type == SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_IM_GROUP
				|| type == SystemMessageType.ERROR_OTHER_ADD_OTHER_TO_PRIVATE_TEAM) {
			result = -1;
			return;
		}
		setText(R.string.im_sys_add, nameOf(sender), memberNames());
		pushHandler.refreshGroupMembers(group, IMChatContent.SystemMsgKind.ADD_GROUP_MEMBERS, pids);
		result = 1;
	}
}
