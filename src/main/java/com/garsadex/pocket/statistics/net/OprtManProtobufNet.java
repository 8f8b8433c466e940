/*
 * Sends three kinds of requests through ProtoRequest: a batch photo upload, a paged refresh of
 * upload states and a recommendation fetch. Each is an anonymous request whose buildRequest fills
 * a Wire message and whose parseResponse decodes the reply with Wire and reports through the
 * ResultCallback. In every reply a negative result field becomes an error callback carrying that
 * code, while a missing or non-negative one counts as success. The Async variants run the throwing
 * senders on a BackgroundTask and turn an IOException into a network-error callback. Two static
 * helpers turn a server doc record into a local PictureUploadTask.
 */
package com.garsadex.pocket.statistics.net;

import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_OprtManDocInfo;
import com.garsadex.pocket.protobuf.PB_OprtManDocResult;
import com.garsadex.pocket.protobuf.PB_OprtManFlushStatesReq;
import com.garsadex.pocket.protobuf.PB_OprtManFlushStatesRsp;
import com.garsadex.pocket.protobuf.PB_OprtManUploadPhotoReq;
import com.garsadex.pocket.protobuf.PB_OprtManUploadPhotoRsp;
import com.garsadex.pocket.protobuf.PB_RecommendGetReq;
import com.garsadex.pocket.protobuf.PB_RecommendGetRsp;
import com.garsadex.pocket.roster.activity.AiInputPersonActivity;
import com.garsadex.pocket.roster.activity.PictureUploadTask;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 运营统计接口相关
 */
public class OprtManProtobufNet {

	/**
	 * Uploads each picture as one attachment whose value is the picture object serialized to JSON
	 * with Gson; the reply is turned into a list of AiInputPersonActivity.Counter.
	 */
	public static void uploadPhotos(final List<ImJsonParser.ImPictureOrFile> pictures,
			ResultCallback callback) throws IOException {
		ProtoRequest r = new ProtoRequest() {
			@Override
			public Message buildRequest() {
				PB_OprtManUploadPhotoReq requst = new PB_OprtManUploadPhotoReq();

				List<PB_Attachment> docs = new ArrayList<PB_Attachment>();

				// One timestamp is taken before the loop so the whole batch shares a name prefix
				// and only the index suffix tells names apart; three pictures become date.jpg,
				// date_1.jpg and date_2.jpg.
				String date = DateUtils.format(System.currentTimeMillis(), DateUtils.FILE_NAME_PATTERN);
				int index = 0;
				for (ImJsonParser.ImPictureOrFile file : pictures) {
					PB_Attachment attachment = new PB_Attachment();
					if (index == 0) {
						attachment.name = date + ".jpg";
					} else {
						attachment.name = date + "_" + index + ".jpg";
					}
					index++;
					attachment.type = 10000;
					attachment.typeinfo = ByteString.of("picture".getBytes());
					attachment.value = ByteString.of(new Gson().toJson(file).getBytes());
					attachment.size = file.getSize();
					docs.add(attachment);
				}
				requst.docs = docs;
				return requst;
			}

			@Override
			public void parseResponse(ByteArrayInputStream stream, ResultCallback callback) throws IOException {

				PB_OprtManUploadPhotoRsp rsp = new Wire().parseFrom(stream,
						PB_OprtManUploadPhotoRsp.class);
				Integer result = rsp.result;
				// A null result is treated as success, not as an error.
				if (result != null && result < 0) {
					AppLogger.log("OprtManProtobufNet", "requestOprtManUploadPhoto error result: " + result);
					CallbackUtils.errorCallback(callback, result);
				} else {

					ResultCallback.CallbackResult<List<AiInputPersonActivity.Counter>> callbackResult = new ResultCallback.CallbackResult<List<AiInputPersonActivity.Counter>>();
					List<PB_OprtManDocResult> docs = rsp.docs_result;
					// A missing docs_result becomes an empty list, so a success reply with no
					// entries hands back empty data rather than null.
					docs = docs == null ? new ArrayList<PB_OprtManDocResult>() : docs;

					List<AiInputPersonActivity.Counter> cs = new ArrayList<AiInputPersonActivity.Counter>();
					if (docs != null) {
						for (PB_OprtManDocResult docResult : docs) {
							AiInputPersonActivity.Counter counter = new AiInputPersonActivity.Counter();
							// The counter's index carries the per-document result code, with 0
							// when the server left it out.
							if (docResult.result == null) {
								counter.index = 0;
							} else {
								counter.index = docResult.result;
							}
							// The file_hash bytes are decoded with the platform default charset;
							// entries whose hash does not parse into an ImPictureOrFile are
							// dropped, so the list can be shorter than the uploaded batch.
							ImJsonParser.ImPictureOrFile file = ImJsonParser.ImPictureOrFile
									.parse(new String(docResult.file_hash.toByteArray()));
							if (file != null) {
								cs.add(counter);
							}
						}
					}
					callbackResult.data = cs;
					callback.onResult(callbackResult);
				}
			}

		};
		r.send((short) 51, ActionCodes.OPRT_MAN_UPLOAD_PHOTO, callback);
	}

	/**
	 * 主动刷新图片上传状态
	 * 
	 * @param startHash 起始图片的hash值
	 * @param count 拉取最大条目数
	 */
	public static void flushStates(final String startHash, final int count, final ResultCallback callback)
			throws IOException {
		ProtoRequest r = new ProtoRequest() {
			@Override
			public Message buildRequest() {
				PB_OprtManFlushStatesReq requst = new PB_OprtManFlushStatesReq();
				requst.start_hash = startHash;
				requst.count = count;
				return requst;
			}

			@Override
			public void parseResponse(ByteArrayInputStream stream, ResultCallback callback) throws IOException {
				// Only IllegalStateException is turned into error -1 here; an IOException from
				// Wire leaves parseResponse as declared.
				try {
					PB_OprtManFlushStatesRsp rsp = new Wire().parseFrom(stream,
							PB_OprtManFlushStatesRsp.class);
					Integer result = rsp.result;
					if (result != null && result < 0) {
						AppLogger.log("OprtManProtobufNet", "OprtManFlushStates error result: " + result);
						CallbackUtils.errorCallback(callback, result);
					} else {
						ResultCallback.CallbackResult<PB_OprtManFlushStatesRsp> callbackResult = new ResultCallback.CallbackResult<PB_OprtManFlushStatesRsp>();
						// The whole decoded response is handed back, so the caller reads its
						// fields and paging state itself.
						callbackResult.data = rsp;
						callback.onResult(callbackResult);
					}
				} catch (IllegalStateException e) {
					CallbackUtils.errorCallback(callback, -1);
				}
			}

		};
		r.send((short) 51, ActionCodes.OPRT_MAN_FLUSH_STATES, callback);
	}

	/**
	 * 主动刷新图片上传状态
	 * 
	 * @param startHash 起始图片的hash值
	 * @param count 拉取最大条目数
	 */
	public static void flushStatesAsync(final String startHash, final int count,
			final ResultCallback callback) {
		// Runs flushStates off the calling code, with the callback also handed to start.
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					OprtManProtobufNet.flushStates(startHash, count, callback);
				} catch (IOException e) {
					// A failure while building or sending the request reaches the caller as a
					// network-error callback instead of an exception.
					CallbackUtils.netExceptionErrorCallback(callback);
					e.printStackTrace();
				}
			}
		}.start(callback);
	}

	/**
	 * Same pattern as flushStatesAsync for getRecommend, except that the stack trace goes to
	 * AppLogger and start gets no callback.
	 */
	public static void getRecommendAsync(final int version, final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					OprtManProtobufNet.getRecommend(version, callback);
				} catch (IOException e) {
					AppLogger.log("OprtManProtobufNet", Log.getStackTraceString(e));
					CallbackUtils.netExceptionErrorCallback(callback);
				}
			}
		}.start();
	}

	/**
	 * 获取推荐
	 */
	public static void getRecommend(final int version, ResultCallback callback) throws IOException {
		ProtoRequest r = new ProtoRequest() {
			@Override
			public Message buildRequest() {
				PB_RecommendGetReq req = new PB_RecommendGetReq();
				req.version = version;
				return req;
			}

			@Override
			public void parseResponse(ByteArrayInputStream stream, ResultCallback callback) throws IOException {
				try {
					PB_RecommendGetRsp rsp = new Wire().parseFrom(stream,
							PB_RecommendGetRsp.class);
					Integer result = rsp.result;
					if (result != null && result < 0) {
						CallbackUtils.errorCallback(callback, result);
					} else {
						ResultCallback.CallbackResult<PB_RecommendGetRsp> callbackResult = new ResultCallback.CallbackResult<PB_RecommendGetRsp>();
						callbackResult.data = rsp;
						callback.onResult(callbackResult);
					}
				} catch (Exception e) {
					CallbackUtils.errorCallback(callback, -1);
				}
			}
		};
		r.send((short) 51, ActionCodes.RECOMMEND_GET, callback);
	}

	/**
	 * Missing numbers become 0 and a missing reason becomes an empty remote path. Returns null
	 * when the attachment JSON does not parse, but returns a task without a picture when the
	 * attachment itself is absent.
	 */
	public static PictureUploadTask toLocalDocInfo(PB_OprtManDocInfo info) {
		PictureUploadTask t = new PictureUploadTask();
		t.setSize(info.create_time == null ? 0 : info.create_time);
		t.setStatus(toDocState(info.state == null ? 0 : info.state));
		t.setIndex(info.success_count == null ? 0 : info.success_count);
		String failReason = info.reason;
		t.setRemotePath(failReason == null ? "" : failReason);
		PB_Attachment attachment = info.docs;
		if (attachment != null) {
			// The attachment value bytes are decoded with the platform default charset before
			// parsing.
			String json = new String(info.docs.value.toByteArray());
			ImJsonParser.ImPictureOrFile file = ImJsonParser.ImPictureOrFile.parse(json);
			if (file != null) {
				t.setPicture(file);
			} else {
				AppLogger.log("OprtManProtobufNet", "pbEntityToLocalEntity:" + json);
				t = null;
			}
		} else {
			AppLogger.log("OprtManProtobufNet", "info.docs PB_Attachment is null");
		}
		return t;
	}

	/**
	 * Maps 1 to OMDS_INIT, 2 to OMDS_HANDING, 3 to OMDS_SUCCESS and 4 to OMDS_FAILED; any other
	 * value falls back to OMDS_HANDING, including the 0 that toLocalDocInfo passes for a missing
	 * state.
	 */
	public static PictureUploadTask.UploadStatus toDocState(int remoteState) {
		PictureUploadTask.UploadStatus local = PictureUploadTask.UploadStatus.OMDS_HANDING;
		switch (remoteState) {
		case 1:
			local = PictureUploadTask.UploadStatus.OMDS_INIT;
			break;
		case 2:
			local = PictureUploadTask.UploadStatus.OMDS_HANDING;
			break;
		case 3:
			local = PictureUploadTask.UploadStatus.OMDS_SUCCESS;
			break;
		case 4:
			local = PictureUploadTask.UploadStatus.OMDS_FAILED;
			break;
		default:
			local = PictureUploadTask.UploadStatus.OMDS_HANDING;
			break;
		}
		return local;
	}
}
