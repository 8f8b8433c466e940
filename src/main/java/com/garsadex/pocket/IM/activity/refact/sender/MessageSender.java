/*
 * Blocks the calling thread through the whole send of one private-chat message. The message is
 * given an order value, saved, has any picture or file uploaded, and is posted to the server. Each
 * path after a successful first save ends in finish, which records success or failure, saves again
 * and fires the matching event.
 */
package com.garsadex.pocket.IM.activity.refact.sender;

import android.text.TextUtils;

import com.garsadex.moa.MOA_JNI;
import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.net.ImProtobufNet;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.net.CommonResult;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.receiver.NetChangeReciver;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 发送一条单聊消息（IM_POST_USER_MSG）：先以“发送中”存入本地，再发往服务端，按结果把状态改为成功
 * （记下服务端消息id）或失败。在调用线程上阻塞执行，应在工作线程中调用
 */
public class MessageSender {

	private static final String TAG = "MessageSender";

	/**
	 * @return 发送结束时消息的状态
	 */
	public SendStatus send(ImMessageHolder holder, final ImStateCallback callback) {
		final IMUserChatMessage message = holder != null ? holder.message : null;
		if (message == null) {
			return SendStatus.FAILURE;
		}
		message.sendStatus = SendStatus.SENDING;
		message.selfMessage = true;
		if (message.orderBy == 0 && message.to != null) {
			// 排序值取会话最新一条的(相同时按本地id排在它后面，不会越过之后收到的消息)，发送成功后取服务端消息id(与收到的消息一样)
			try {
				List<IMUserChatMessage> last = ChatMessageDao.INSTANCE.queryUserMessages(message.to.serverId, 0, 1);
				// The query returns the newest message first; for example, a newest message at 500
				// gives this one 500 too. An empty conversation or an SQLException leaves 0.
				message.orderBy = last.isEmpty() ? 0 : last.get(0).orderBy;
			} catch (SQLException e) {
				AppLogger.log(TAG, e);
			}
		}
		// If the first save fails, no event fires at all; ImSender detects that case from the
		// local id.
		if (!save(message)) {
			return SendStatus.FAILURE;
		}
		if (callback != null) {
			callback.onStart(message);
		}
		// Without a network, the short-circuit skips the upload and the message fails without a
		// server call.
		if (!NetChangeReciver.isNetworkAvailable() || !upload(message, callback)) {
			finish(message, false, 0, callback);
			return message.sendStatus;
		}
		final boolean[] done = new boolean[1];
		try {
			ImProtobufNet.postUserMessage(holder, new ResultCallback() {
				@Override
				public <T> void onResult(CallbackResult<T> result) {
					done[0] = true;
					// Success needs a non-error result whose data is a CommonResult with result 1;
					// its msgId becomes the server id.
					boolean ok = !result.isError && result.data instanceof CommonResult
							&& ((CommonResult) result.data).result == 1;
					finish(message, ok, ok ? ((CommonResult) result.data).msgId : 0, callback);
				}
			});
		} catch (IOException e) {
			AppLogger.log(TAG, e);
		}
		// done is set inside the callback. If the callback has not run by the time postUserMessage
		// returns or throws, the message is finished as failed here.
		if (!done[0]) {
			// 请求未发出（内容不全或网络异常）
			finish(message, false, 0, callback);
		}
		return message.sendStatus;
	}

	/**
	 * 图片和文件先把本地文件传到文件服务器（服务器已有时不再传，上传中的消息先显示出来），消息带上文件的key；
	 * 上传失败时返回false
	 */
	private boolean upload(IMUserChatMessage message, ImStateCallback callback) {
		IMChatContent content = message.contents == null || message.contents.isEmpty() ? null : message.contents.get(0);
		// Only the first content is checked, and only a PICTURE or FILE whose local path exists is
		// uploaded. Anything else needs no upload and counts as success.
		if (content == null || content.contentType != IMContentType.PICTURE && content.contentType != IMContentType.FILE
				|| TextUtils.isEmpty(content.originalPicturePath) || !new File(content.originalPicturePath).exists()) {
			return true;
		}
		// An existing attachHashCode is reused as the key; otherwise the hash is computed from the
		// local file.
		String key = TextUtils.isEmpty(content.attachHashCode) ? new MOA_JNI().getFileHash(content.originalPicturePath)
				: content.attachHashCode;
		Gson gson = new Gson();
		ImJsonParser.ImPictureOrFile picture = content.contentType == IMContentType.PICTURE
				? gson.fromJson(content.text, ImJsonParser.ImPictureOrFile.class) : null;
		if (callback != null) {
			callback.onProgress(message);
		}
		// The latch turns the callback-based upload into a blocking call. A countDown before await
		// returns also makes uploaded visible to this thread.
		final CountDownLatch latch = new CountDownLatch(1);
		final boolean[] uploaded = new boolean[1];
		FileService.uploadFile(content.originalPicturePath, key, picture, null, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				uploaded[0] = !result.isError;
				latch.countDown();
			}
		});
		try {
			// The timeout's return value is ignored. If no result arrived within 60 seconds,
			// uploaded is still false and the upload counts as failed; an interrupt also fails it.
			latch.await(60, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return false;
		}
		if (!uploaded[0]) {
			return false;
		}
		// The key goes into attachHashCode and into the fileKey of the content's JSON text. That
		// text is parsed as ImPictureOrFile for pictures and as FileHashEntity for files.
		content.attachHashCode = key;
		if (picture != null) {
			picture.fileKey = key;
			content.text = gson.toJson(picture);
		} else if (content.contentType == IMContentType.FILE) {
			ImJsonParser.FileHashEntity entity = gson.fromJson(content.text, ImJsonParser.FileHashEntity.class);
			entity.fileKey = key;
			content.text = gson.toJson(entity);
		}
		return true;
	}

	private void finish(IMUserChatMessage message, boolean ok, long msgServerId, ImStateCallback callback) {
		message.sendStatus = ok ? SendStatus.SUCCESS : SendStatus.FAILURE;
		// For example, msgId 9001 sets both msgServerId and orderBy to 9001; a zero msgId keeps
		// the earlier order value.
		if (ok && msgServerId > 0) {
			message.msgServerId = msgServerId;
			message.orderBy = msgServerId;
		}
		// The result of this second save is ignored; the event fires even if it fails.
		save(message);
		if (callback != null) {
			if (ok) {
				callback.onSendSuccess(message);
			} else {
				callback.onSendFailed(message);
			}
		}
	}

	private boolean save(IMUserChatMessage message) {
		try {
			// ChatMessageDao.save returns the local id or -1, so any positive value counts as
			// saved.
			return ChatMessageDao.INSTANCE.save(message) > 0;
		} catch (SQLException e) {
			AppLogger.log(TAG, e);
			return false;
		}
	}
}
