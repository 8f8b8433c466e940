/*
 * Wraps a caller's ResultCallback for a page of roamed group history. It converts the protobuf
 * response into IMGroupChatMessage objects, marks each as fromRoam and saves them through
 * GroupMessageBatchHandler. It then hands the delegate a MessageQueryResult holding the list and
 * the id of the next page. Error results go to the delegate unchanged.
 */
package com.garsadex.pocket.IM.sync;

import com.garsadex.pocket.IM.message.GroupMessageBatchHandler;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.vo.MessageQueryResult;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_ImGroupMessage;
import com.garsadex.pocket.protobuf.PB_ImRoamGroupMsgRsp;

import java.util.List;

public class GroupRoamCallback implements ResultCallback {
	private final String tag = "RoamGroupCallback";
	private ResultCallback delegate;

	public GroupRoamCallback(ResultCallback callback) {
		delegate = callback;
	}

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		// An error result is forwarded as received, and only if a delegate was supplied.
		if (result.isError) {
			if (delegate != null) {
				delegate.onResult(result);
			}
		} else {
			PB_ImRoamGroupMsgRsp info = (PB_ImRoamGroupMsgRsp) result.data;
			if (info == null) {
				AppLogger.log(tag, "PB_ImRoamUserMsgRsp is null");
				// A successful call with no response body is turned into an error result whose
				// MessageQueryResult has neither list nor nextId set.
				deliverResult(null, null, true);
			} else {
				List<PB_ImGroupMessage> messages = info.msgs;
				if (messages == null) {
					AppLogger.log(tag, "PB_ImUserMessage is null");
					deliverResult(info, null, false);
				} else {
					List<IMGroupChatMessage> imMessages = ImProtobufNet.toGroupChatMessages(messages);
					if (imMessages == null) {
						AppLogger.log(tag, "imGroupChatMessages is null");
						deliverResult(info, null, false);
					} else {
						for (IMGroupChatMessage imGroupChatMessage : imMessages) {
							if (imGroupChatMessage != null) {
								// The flag is set before saving, so the stored copies carry it as
								// well.
								imGroupChatMessage.fromRoam = true;
							}
						}
						// 保存
						new GroupMessageBatchHandler().processAll(imMessages);
						deliverResult(info, imMessages, false);
					}
				}
			}
		}
	}

	private void deliverResult(PB_ImRoamGroupMsgRsp info, List<IMGroupChatMessage> messages, boolean hasException) {
		MessageQueryResult queryResult = new MessageQueryResult<IMGroupChatMessage>();
		if (info != null) {
			Long nextServerId = info.next_id;
			if (nextServerId != null) {
				// A next_id of 0 and a missing next_id both become -1, meaning no further pages;
				// for example, 0 gives -1 and 125 stays 125.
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

		CallbackResult<MessageQueryResult<IMGroupChatMessage>> callbackResult = new CallbackResult<MessageQueryResult<IMGroupChatMessage>>();
		callbackResult.isError = hasException;
		callbackResult.data = queryResult;
		delegate.onResult(callbackResult);
	}

}
