package com.garsadex.pocket.IM.message;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 群被解散
 */
public class DestroyGroupHandler extends GroupSystemEventHandler {

	public DestroyGroupHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content,
			StringBuilder text, List<Long> pids, List<String> names, ImPushHandler pushHandler) {
		super(message, group, sender, content, text, pids, names, pushHandler);
	}

	@Override
	public void handle() {
		setDestroyEventType(pids, message);
		setText(R.string.im_sys_destroy, nameOf(sender));
		pushHandler.refreshGroupMembers(group, IMChatContent.SystemMsgKind.DESTROY_GROUP, pids);
		result = 1;
	}
}
