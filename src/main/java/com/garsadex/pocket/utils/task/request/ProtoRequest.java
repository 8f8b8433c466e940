/*
 * Base for blocking request/response exchanges. send builds the body once, sends it through
 * NetworkSender with optional retries on transport errors, and turns any nonzero code into an
 * error callback; otherwise it hands the reply bytes to parseResponse. The default parseResponse
 * finds the response type declared by the subclass through reflection and decodes it with Wire.
 * Subclasses choose the body by overriding buildRequest or buildBody, and the reply handling by
 * overriding parseResponse or onResponse.
 */
package com.garsadex.pocket.utils.task.request;

import com.garsadex.moa.MoaResult;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.protocol.NetworkSender;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * 一次请求：子类给出请求体（buildRequest 返回的消息，或 buildBody 返回的字节，例如 JSON），
 * 在 parseResponse 中解析应答并回调；声明了应答类型 T 时，默认的 parseResponse 把应答解析为 T
 * 交给 onResponse。send 在调用线程上阻塞执行，应在工作线程中调用。
 */
public abstract class ProtoRequest<T> {

	private short version;

	/**
	 * 协议版本（8 表示包体为 JSON）；服务端按动作码区分包体格式，所以它不随包发送
	 */
	public void setVersion(short version) {
		this.version = version;
	}

	/**
	 * 请求消息；使用 buildBody 的子类不必实现
	 */
	public Message buildRequest() {
		return null;
	}

	/**
	 * 请求体字节，默认为 buildRequest 的编码
	 */
	public byte[] buildBody() {
		Message m = buildRequest();
		// No message gives an empty body rather than null.
		return m == null ? new byte[0] : m.toByteArray();
	}

	/**
	 * 是否等待应答；为 false 时只发送
	 */
	public boolean expectsResponse() {
		return true;
	}

	/**
	 * 解析应答并回调。默认把应答解析为声明的应答类型 T，交给 onResponse
	 */
	@SuppressWarnings("unchecked")
	public void parseResponse(ByteArrayInputStream in, ResultCallback callback) throws IOException {
		Class<?> type = responseType();
		// Without a declared Wire message type the reply is not decoded, and success without data
		// is reported.
		if (type == null || !Message.class.isAssignableFrom(type)) {
			CallbackUtils.successNoDataCallback(callback);
			return;
		}
		// The default onResponse is empty, so subclasses that rely on this path complete the
		// callback in their own onResponse.
		onResponse((T) new Wire().parseFrom(in, (Class<? extends Message>) type));
	}

	/**
	 * 已解析的应答
	 */
	public void onResponse(T response) throws IOException {
	}

	public void send(short module, int action, ResultCallback callback) {
		send(module, action, callback, 0);
	}

	/**
	 * 发送并处理应答；连接失败、断开或超时时最多再试 retries 次
	 */
	public void send(short module, int action, ResultCallback callback, int retries) {
		// The body is built once, so every retry sends the same bytes.
		byte[] body = buildBody();
		MoaResult result = new MoaResult();
		int rc;
		int attempt = 0;
		while (true) {
			if (expectsResponse()) {
				rc = NetworkSender.send(module, action, body, result);
			} else {
				// In this send-only mode no result object is passed, so nothing comes back to
				// parse.
				rc = NetworkSender.sendPacket(module, action, body, null, 0, 0);
			}
			boolean transportError = rc == ErrorCodes.NOT_CONNECTED || rc == ErrorCodes.TIMEOUT
					|| rc == ErrorCodes.CONNECTION_LOST;
			// attempt counts the retries already made. With retries 2, three transport failures
			// lead to three sends in total before the loop stops; any other code, including 0,
			// stops it at once.
			if (!transportError || attempt++ >= retries) {
				break;
			}
		}
		// The last attempt's code decides; a transport error left after the retries are spent is
		// reported like any other error.
		if (rc != 0) {
			CallbackUtils.errorCallback(callback, rc);
			return;
		}
		if (!expectsResponse()) {
			CallbackUtils.successNoDataCallback(callback);
			return;
		}
		// An accepted exchange with no reply bytes gets its own error callback instead of reaching
		// the parser.
		if (result.objectBytes == null || result.objectBytes.available() == 0) {
			CallbackUtils.moaResultByteArrayInputStreamErrorCallback(callback);
			return;
		}
		try {
			parseResponse(result.objectBytes, callback);
		} catch (IOException e) {
			// Decoding failures from the default or an overridden parseResponse are reported as an
			// invalid response.
			CallbackUtils.invalidResponseCallback(callback);
		}
	}

	/**
	 * 子类声明的应答类型 T（经由中间的泛型子类也能找到）；未声明时为 null
	 */
	private Class<?> responseType() {
		Map<TypeVariable<?>, Type> bound = new HashMap<TypeVariable<?>, Type>();
		Class<?> c = getClass();
		// Walks up from the runtime class, recording what each superclass's type parameters were
		// bound to, and replaces a type variable with the value already recorded from a lower
		// class.
		while (c != null && c != ProtoRequest.class) {
			Class<?> raw = c.getSuperclass();
			Type sup = c.getGenericSuperclass();
			if (raw != null && sup instanceof ParameterizedType) {
				Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
				TypeVariable<?>[] vars = raw.getTypeParameters();
				for (int i = 0; i < vars.length && i < args.length; i++) {
					Type a = args[i];
					if (a instanceof TypeVariable && bound.containsKey(a)) {
						a = bound.get(a);
					}
					bound.put(vars[i], a);
				}
			}
			c = raw;
		}
		// If B extends A<Foo> and A<X> extends ProtoRequest<X>, X is recorded as Foo and then T as
		// Foo, so Foo is returned. If T ends up as an unbound type variable or a parameterized
		// type, null is returned.
		Type t = bound.get(ProtoRequest.class.getTypeParameters()[0]);
		return t instanceof Class ? (Class<?>) t : null;
	}
}
