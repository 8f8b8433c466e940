/*
 * A ProtoRequest whose body is the Gson JSON form of the request object. The reply is parsed once
 * into a JSON tree and mapped to rspType. Its result field then routes it to an error callback,
 * the parser, or a success callback carrying the mapped object.
 */
package com.garsadex.pocket.utils.task.request;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * 包体为 JSON 的请求（版本 8）：请求对象用 Gson 编码，应答解析为 rspType；应答的 result 不为 0 时按该错误码回调，
 * 否则交给 parser，没有 parser 时回调整个应答。
 */
public class JsonRequest<R> extends ProtoRequest<R> {

	/**
	 * 处理 result 为 0 的应答
	 */
	public interface Parser<R> {
		/**
		 * Called only when the reply's result is 0 or absent; it is responsible for completing the
		 * callback.
		 */
		void parse(R rsp, ResultCallback callback);
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Object req;
	private final Class<R> rspType;
	private final Parser<R> parser;

	public JsonRequest(Object req, Class<R> rspType, Parser<R> parser) {
		this.req = req;
		this.rspType = rspType;
		this.parser = parser;
		// Version 8 marks a JSON body.
		setVersion((short) 8);
	}

	/**
	 * 在调用线程上发送并处理应答
	 */
	public static <R> void send(int module, int action, Object req, Class<R> rspType, ResultCallback callback,
			Parser<R> parser) {
		// This overload sends once with no retries and blocks the caller.
		new JsonRequest<R>(req, rspType, parser).send((short) module, action, callback);
	}

	@Override
	public byte[] buildBody() {
		return new Gson().toJson(req).getBytes(UTF8);
	}

	@Override
	public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
		JsonElement tree;
		R rsp;
		try {
			tree = JsonParser.parseReader(new InputStreamReader(in, UTF8));
			rsp = new Gson().fromJson(tree, rspType);
		} catch (JsonParseException e) {
			// Wrapping the error in IOException lets ProtoRequest.send report it as an invalid
			// response.
			throw new IOException(e);
		}
		// A JSON null reply maps to a null object, and a top-level array or primitive has no
		// result field; both count as invalid.
		if (rsp == null || !tree.isJsonObject()) {
			CallbackUtils.invalidResponseCallback(callback);
			return;
		}
		JsonObject body = tree.getAsJsonObject();
		// A missing result counts as success; {"result":3} calls errorCallback with 3.
		int result = body.has("result") ? body.get("result").getAsInt() : 0;
		if (result != 0) {
			CallbackUtils.errorCallback(callback, result);
		} else if (parser != null) {
			parser.parse(rsp, callback);
		} else {
			CallbackUtils.successCallback(callback, rsp);
		}
	}
}
