/*
 * Asks the message list to refresh by sending an in-app IM_UPDATE broadcast. For a single message
 * it first converts the message into a list item with EntityConvert and attaches it as the "MAIN"
 * extra.
 */
package com.garsadex.pocket.utils;

import android.content.Intent;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.constants.BroadcastActions;

/**
 * 刷新消息列表：发送 IM_UPDATE 广播，消息列表收到后重新加载或更新单条。
 */
public class ImRefresher {

	/**
	 * 刷新整个消息列表
	 */
	public static void refreshAll() {
		send(new Intent(BroadcastActions.IM_UPDATE));
	}

	/**
	 * 刷新一条消息所在的列表项
	 */
	public static void refresh(IMBaseChatMessage msg) {
		Intent intent = new Intent(BroadcastActions.IM_UPDATE);
		EntityConvert converter = new EntityConvert();
		ImListVO vo = null;
		// Only group and one-to-one messages are converted. Any other subclass, or null, sends the
		// broadcast without the extra, just like refreshAll.
		if (msg instanceof IMGroupChatMessage) {
			vo = converter.toGroupListVO((IMGroupChatMessage) msg);
		} else if (msg instanceof IMUserChatMessage) {
			vo = converter.toUserListVO((IMUserChatMessage) msg);
		}
		if (vo != null) {
			intent.putExtra("MAIN", vo);
		}
		send(intent);
	}

	private static void send(Intent intent) {
		MoaApplication app = MoaApplication.getInstance();
		// Limiting the intent to this package keeps other apps from receiving it.
		intent.setPackage(app.getPackageName());
		app.sendBroadcast(intent);
	}
}
