package com.garsadex.pocket.IM.message;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

/**
 * 群聊升级为团队
 */
public class GroupToGroupHandler extends GroupSystemEventHandler {

	public GroupToGroupHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content) {
		super(message, group, sender, content, null, content.pids, content.names, null);
	}

	@Override
	public void handle() {
		String newName = content.newName;
		if (group != null && !isEmpty(newName)) {
			group.name = newName;
		}
		setText(R.string.im_sys_to_team, nameOf(sender), newName == null ? "" : newName);
		result = 1;
	}
}
