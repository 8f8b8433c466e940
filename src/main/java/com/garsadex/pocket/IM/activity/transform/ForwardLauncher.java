/*
 * Opens TransformChatActivity with the selected messages copied into an ArrayList under the extra
 * "message" and a from_group flag saying whether they came from a group chat. A null or empty
 * selection opens nothing.
 */
package com.garsadex.pocket.IM.activity.transform;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 选中的聊天消息转发：打开转发目标选择页
 */
public class ForwardLauncher {

	public static void forwardFromGroup(Activity activity, List<IMBaseChatMessage> messages) {
		launch(activity, messages, true);
	}

	public static void forwardFromContact(Activity activity, List<IMBaseChatMessage> messages) {
		launch(activity, messages, false);
	}

	private static void launch(Activity activity, List<IMBaseChatMessage> messages, boolean fromGroup) {
		if (messages == null || messages.isEmpty()) {
			return;
		}
		Intent intent = new Intent(activity, TransformChatActivity.class);
		intent.putParcelableArrayListExtra("message", new ArrayList<IMBaseChatMessage>(messages));
		intent.putExtra("from_group", fromGroup);
		activity.startActivity(intent);
	}
}
