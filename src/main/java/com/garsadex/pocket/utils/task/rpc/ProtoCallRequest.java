/*
 * Sends a fixed protobuf request and screens the reply before the base class decodes it. The reply
 * bytes are first read as a PB_ACResultRsp to get its result code. A negative code goes to the
 * constructor's callback as an error. Any other reply is handed to ProtoRequest.parseResponse, and
 * onResponse wraps the decoded R as data for that same callback.
 */
package com.garsadex.pocket.utils.task.rpc;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.protobuf.PB_ACResultRsp;
import com.garsadex.pocket.utils.task.request.ProtoRequest;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 发送给定的请求消息；应答的结果码（各应答的第 1 个字段 result）小于 0 时回调错误，
 * 否则把解析出的应答 R 作为 data 回调。以匿名子类声明应答类型：
 * {@code new ProtoCallRequest<PB_XRsp>(req, cb) {}}
 */
public abstract class ProtoCallRequest<R extends Message> extends ProtoRequest<R> {

	private final Message request;
	private final ResultCallback callback;

	public ProtoCallRequest(Message request, ResultCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	@Override
	public Message buildRequest() {
		return request;
	}

	@Override
	public void parseResponse(ByteArrayInputStream in, ResultCallback cb) throws IOException {
		// The stream is read into a buffer once so the same bytes can be decoded twice, first as
		// the result header and then as R. A negative read count becomes an empty buffer.
		byte[] bytes = new byte[in.available()];
		int n = in.read(bytes, 0, bytes.length);
		if (n < 0) {
			n = 0;
		}
		PB_ACResultRsp head = new Wire().parseFrom(bytes, 0, n, PB_ACResultRsp.class);
		// A null result (field absent), zero and any positive code all count as success here.
		if (head.result != null && head.result < 0) {
			CallbackUtils.errorCallback(callback, head.result);
			return;
		}
		// A fresh stream over the same n bytes is needed because the original stream has already
		// been consumed.
		super.parseResponse(new ByteArrayInputStream(bytes, 0, n), cb);
	}

	@Override
	public void onResponse(R response) throws IOException {
		ResultCallback.CallbackResult<R> result = new ResultCallback.CallbackResult<R>();
		result.data = response;
		// The result goes to the callback given to the constructor, not to the cb passed into
		// parseResponse.
		callback.onResult(result);
	}
}
