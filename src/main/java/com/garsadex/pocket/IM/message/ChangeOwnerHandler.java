package com.garsadex.pocket.IM.message;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.SystemMessageType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 群主转让给了新成员
 */
public class ChangeOwnerHandler extends GroupSystemEventHandler {

	public ChangeOwnerHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content,
			StringBuilder text, List<Long> pids, List<String> names) {
		super(message, group, sender, content, text, pids, names, null);
	}

	@Override
	public void handle() {
		setTransferEventType(pids, message);
		if (message.systemMessageType == SystemMessageType.ERROR_DATA) {
			result = -1;
			return;
		}
		if (group != null && pids != null && !pids.isEmpty()) {
			group.groupOwnId = pids.get(0);
		}
		setText(R.string.im_sys_change_owner, nameOf(sender), memberNames());
		result = 1;
	}
}
