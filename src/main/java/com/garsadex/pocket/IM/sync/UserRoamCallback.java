/*
 * Wraps a caller's ResultCallback for a page of roamed one-to-one history. It converts the
 * protobuf response into IMUserChatMessage objects, marks each as fromRoam and stores them through
 * UserChatMessageSaver. It then hands the delegate a MessageQueryResult with the list and the next
 * page id. Error results go to the delegate unchanged.
 */
package com.garsadex.pocket.IM.sync;

import com.garsadex.pocket.IM.message.UserChatMessageSaver;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.IM.vo.MessageQueryResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ImRoamUserMsgRsp;
import com.garsadex.pocket.protobuf.PB_ImUserMessage;

import java.util.List;

public class UserRoamCallback implements ResultCallback {
	private final String tag = "RoamUserCallback";
	private ResultCallback delegate;

	public UserRoamCallback(ResultCallback callback) {
		delegate = callback;
	}

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// An error result is passed on as received, and only if a delegate was given.
		if (result.isError) {
			if (delegate != null) {
				delegate.onResult(result);
			}
		} else {
			PB_ImRoamUserMsgRsp info = (PB_ImRoamUserMsgRsp) result.data;
			if (info == null) {
				AppLogger.log(tag, "PB_ImRoamUserMsgRsp is null");
				// A successful call with a null body becomes an error result with an empty
				// MessageQueryResult that has no nextId and no list.
				deliverResult(null, null, true);
			} else {
				List<PB_ImUserMessage> messages = info.msgs;

				if (messages == null) {
					AppLogger.log(tag, "PB_ImUserMessage is null");
					// A body without a message list is still a success; only its next_id reaches
					// the delegate.
					deliverResult(info, null, false);
				} else {
					List<IMUserChatMessage> imMessages = ImProtobufNet.toUserChatMessages(messages);

					if (imMessages == null) {
						AppLogger.log(tag, "imUserChatMessages is null");
						deliverResult(info, null, false);
					} else {
						for (IMUserChatMessage imUserChatMessage : imMessages) {
							// Null entries from the conversion are skipped here but stay in the
							// list that is saved and delivered.
							if (imUserChatMessage != null) {
								imUserChatMessage.fromRoam = true;
							}
						}
						// 保存
						new UserChatMessageSaver().processAll(imMessages);
						deliverResult(info, imMessages, false);
					}
				}
			}
		}
	}

	private void deliverResult(PB_ImRoamUserMsgRsp info, List<IMUserChatMessage> messages, boolean hasException) {
		MessageQueryResult queryResult = new MessageQueryResult<IMUserChatMessage>();
		if (info != null) {
			Long nextServerId = info.next_id;
			if (nextServerId != null) {
				// Both 0 and a missing next_id map to -1, the end-of-history marker; for example,
				// next_id 87 gives nextId 87.
				if (nextServerId == 0L) {
					queryResult.nextId = -1L;
				} else {
					queryResult.nextId = nextServerId;
				}
			} else {
				queryResult.nextId = -1L; // -1表示已跑到头
			}
		}

		if (messages != null) {
			queryResult.list = messages;
		}

		CallbackResult<MessageQueryResult<IMUserChatMessage>> callbackResult = new CallbackResult<MessageQueryResult<IMUserChatMessage>>();
		callbackResult.isError = hasException;
		callbackResult.data = queryResult;
		delegate.onResult(callbackResult);
	}
}
