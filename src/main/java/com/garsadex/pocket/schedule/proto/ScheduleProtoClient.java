/*
 * Sends schedule requests through the app's protobuf RPC classes, one method per operation, each
 * passing the short value 67 and an action code to send. Create, getList, get, quit and search
 * hand the caller's request and callback to an empty ProtoCallRequest subclass, so the response
 * handling there belongs to that class. Modify, delete, countRelated and syncRelated use anonymous
 * ProtoRequest subclasses whose buildRequest supplies the message and whose onResponse routes a
 * negative result to CallbackUtils.errorCallback and anything else to the callback's onResult,
 * with the response as data.
 */
package com.garsadex.pocket.schedule.proto;

import com.google.gson.Gson;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.protobuf.PB_SdCreateReq;
import com.garsadex.pocket.protobuf.PB_SdCreateRsp;
import com.garsadex.pocket.protobuf.PB_SdDeleteReq;
import com.garsadex.pocket.protobuf.PB_SdDeleteRsp;
import com.garsadex.pocket.protobuf.PB_SdGetListReq;
import com.garsadex.pocket.protobuf.PB_SdGetListRsp;
import com.garsadex.pocket.protobuf.PB_SdGetReq;
import com.garsadex.pocket.protobuf.PB_SdGetRsp;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdModifyReq;
import com.garsadex.pocket.protobuf.PB_SdModifyRsp;
import com.garsadex.pocket.protobuf.PB_SdQuitReq;
import com.garsadex.pocket.protobuf.PB_SdQuitRsp;
import com.garsadex.pocket.protobuf.PB_SdRelateCntReq;
import com.garsadex.pocket.protobuf.PB_SdRelateCntRsp;
import com.garsadex.pocket.protobuf.PB_SdRelateSynReq;
import com.garsadex.pocket.protobuf.PB_SdRelateSynRsp;
import com.garsadex.pocket.protobuf.PB_SdSearchReq;
import com.garsadex.pocket.protobuf.PB_SdSearchRsp;
import com.garsadex.pocket.utils.task.rpc.ProtoCallRequest;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;

import java.io.IOException;
import java.util.List;

public class ScheduleProtoClient {
	private final String protocolName;

	public ScheduleProtoClient() {
		protocolName = "ScheduleProto";
	}

	public void create(PB_SdCreateReq req, ResultCallback callback) {
		final PB_SdCreateReq request = req;
		final ResultCallback rc = callback;
		// The empty braces create an anonymous subclass, whose generic superclass keeps
		// PB_SdCreateRsp visible through reflection.
		ProtoCallRequest<PB_SdCreateRsp> rpcCaller = new ProtoCallRequest<PB_SdCreateRsp>(request, rc) {
		};
		// The same callback goes both to the constructor and to send.
		rpcCaller.send((short) 67, ActionCodes.SD_CREATE, callback);
	}

	/**
	 * Unlike create, the request is built inside buildRequest, wrapping sd in a PB_SdModifyReq.
	 * The response is checked here rather than in ProtoCallRequest.
	 */
	public void modify(PB_SdInfo sd, ResultCallback rc) {
		Gson gson = new Gson();
		final PB_SdInfo info = sd;
		final ResultCallback callback = rc;
		ProtoRequest<PB_SdModifyRsp> rpcCaller = new ProtoRequest<PB_SdModifyRsp>() {
			@Override
			public Message buildRequest() {
				// The wrapper message is made each time buildRequest runs and holds the caller's
				// PB_SdInfo reference itself.
				PB_SdModifyReq request = new PB_SdModifyReq();
				request.sd_info = info;
				return request;
			}

			@Override
			public void onResponse(PB_SdModifyRsp rsp) throws IOException {
				// A null result counts as success: a result of -3 goes to errorCallback with -3,
				// while 0, a positive value or null delivers the whole response in
				// CallbackResult.data.
				if (rsp.result != null && rsp.result < 0) {
					CallbackUtils.errorCallback(callback, rsp.result);
				} else {
					ResultCallback.CallbackResult<PB_SdModifyRsp> callbackResult = new ResultCallback.CallbackResult<PB_SdModifyRsp>();
					callbackResult.data = rsp;
					callback.onResult(callbackResult);
				}
			}
		};
		rpcCaller.send((short) 67, ActionCodes.SD_MODIFY, rc);
	}

	public void delete(List<Long> sids, ResultCallback rc) {
		final List<Long> reqSids = sids;
		final ResultCallback callback = rc;
		ProtoRequest<PB_SdDeleteRsp> rpcCaller = new ProtoRequest<PB_SdDeleteRsp>() {
			@Override
			public Message buildRequest() {
				PB_SdDeleteReq request = new PB_SdDeleteReq();
				// The caller's id list is assigned by reference, not copied.
				request.sids = reqSids;
				return request;
			}

			@Override
			public void onResponse(PB_SdDeleteRsp rsp) throws IOException {
				// Same outcome rule as modify: only a negative result is an error.
				if (rsp.result != null && rsp.result < 0) {
					CallbackUtils.errorCallback(callback, rsp.result);
				} else {
					ResultCallback.CallbackResult<PB_SdDeleteRsp> callbackResult = new ResultCallback.CallbackResult<PB_SdDeleteRsp>();
					callbackResult.data = rsp;
					callback.onResult(callbackResult);
				}
			}
		};
		rpcCaller.send((short) 67, ActionCodes.SD_DELETE, rc);
	}

	/**
	 * The caller's request object is sent directly, rather than built inside buildRequest as in
	 * modify and delete.
	 */
	public void countRelated(PB_SdRelateCntReq param, ResultCallback callback) {
		Gson gson = new Gson();
		final PB_SdRelateCntReq request = param;
		final ResultCallback rc = callback;
		ProtoRequest<PB_SdRelateCntRsp> rpcCaller = new ProtoRequest<PB_SdRelateCntRsp>() {
			@Override
			public Message buildRequest() {
				// Returns the caller's message unchanged, so any field set on it beforehand is
				// sent as it is.
				return request;
			}

			@Override
			public void onResponse(PB_SdRelateCntRsp rsp) throws IOException {
				if (rsp.result != null && rsp.result < 0) {
					CallbackUtils.errorCallback(rc, rsp.result);
				} else {
					ResultCallback.CallbackResult<PB_SdRelateCntRsp> callbackResult = new ResultCallback.CallbackResult<PB_SdRelateCntRsp>();
					callbackResult.data = rsp;
					rc.onResult(callbackResult);
				}
			}
		};
		rpcCaller.send((short) 67, ActionCodes.SD_RELATE_COUNT, callback);
	}

	public void syncRelated(PB_SdRelateSynReq param, ResultCallback callback) {
		Gson gson = new Gson();
		final PB_SdRelateSynReq request = param;
		final ResultCallback rc = callback;
		ProtoRequest<PB_SdRelateSynRsp> rpcCaller = new ProtoRequest<PB_SdRelateSynRsp>() {
			@Override
			public Message buildRequest() {
				return request;
			}

			@Override
			public void onResponse(PB_SdRelateSynRsp rsp) throws IOException {
				// A negative result fails; a null or non-negative result reaches onResult with the
				// response.
				if (rsp.result != null && rsp.result < 0) {
					CallbackUtils.errorCallback(rc, rsp.result);
				} else {
					ResultCallback.CallbackResult<PB_SdRelateSynRsp> callbackResult = new ResultCallback.CallbackResult<PB_SdRelateSynRsp>();
					callbackResult.data = rsp;
					rc.onResult(callbackResult);
				}
			}
		};
		rpcCaller.send((short) 67, ActionCodes.SD_RELATE_SYNC, callback);
	}

	public void getList(PB_SdGetListReq param, ResultCallback callback) {
		final PB_SdGetListReq request = param;
		final ResultCallback rc = callback;
		// Like create, this leaves the request and callback entirely to ProtoCallRequest.
		ProtoCallRequest<PB_SdGetListRsp> rpcCaller = new ProtoCallRequest<PB_SdGetListRsp>(request, rc) {
		};
		rpcCaller.send((short) 67, ActionCodes.SD_GET_LIST, callback);
	}

	public void get(PB_SdGetReq param, ResultCallback callback) {
		final PB_SdGetReq request = param;
		final ResultCallback rc = callback;
		ProtoCallRequest<PB_SdGetRsp> rpcCaller = new ProtoCallRequest<PB_SdGetRsp>(request, rc) {
		};
		rpcCaller.send((short) 67, ActionCodes.SD_GET, callback);
	}

	public void quit(PB_SdQuitReq param, ResultCallback callback) {
		final PB_SdQuitReq request = param;
		final ResultCallback rc = callback;
		ProtoCallRequest<PB_SdQuitRsp> rpcCaller = new ProtoCallRequest<PB_SdQuitRsp>(request, rc) {
		};
		rpcCaller.send((short) 67, ActionCodes.SD_QUIT, callback);
	}

	public void search(PB_SdSearchReq param, ResultCallback callback) {
		final PB_SdSearchReq request = param;
		final ResultCallback rc = callback;
		// Same pattern as getList, differing only in message types and action code.
		ProtoCallRequest<PB_SdSearchRsp> rpcCaller = new ProtoCallRequest<PB_SdSearchRsp>(request, rc) {
		};
		rpcCaller.send((short) 67, ActionCodes.SD_SEARCH, callback);
	}
}
