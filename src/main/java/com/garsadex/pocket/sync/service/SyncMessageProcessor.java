/*
 * Routes each pushed packet by its action code: instant-message codes go to a new ImPushHandler,
 * general push messages are decoded to text and passed to PushMessageHandler, and any other code
 * is only logged.
 */
package com.garsadex.pocket.sync.service;

import com.garsadex.pocket.IM.message.ImPushHandler;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.moapush.service.PushMessageHandler;

import java.nio.charset.StandardCharsets;

/**
 * 处理服务端推送的数据包：按动作码交给对应模块的处理者。在 SyncManager 的 Sync-Thread 上逐个执行。
 */
public class SyncMessageProcessor {

	private static final String TAG = "SyncMessageProcessor";

	public void process(int operType, byte[] data) {
		switch (operType) {
		case ActionCodes.USER_MSG:
		case ActionCodes.USER_MSG_SYNC:
		case ActionCodes.USER_MSG_ROAM:
		case ActionCodes.GROUP_MSG:
		case ActionCodes.GROUP_MSG_SYNC:
		case ActionCodes.GROUP_MSG_ROAM:
		case ActionCodes.READ_STATUS:
			// A fresh handler is created for each packet and receives the original action code and
			// bytes.
			new ImPushHandler().dispatch(operType, data);
			break;
		case ActionCodes.PUSH_MESSAGE:
			// The bytes are decoded as UTF-8 before the application-scoped push handler receives
			// them.
			PushMessageHandler.getInstance(MoaApplication.getInstance()).handleMessage(new String(data, StandardCharsets.UTF_8));
			break;
		default:
			AppLogger.info(TAG, "no handler for pushed action " + operType + " (module "
					+ ActionCodes.moduleOf(operType) + ")");
			break;
		}
	}
}
