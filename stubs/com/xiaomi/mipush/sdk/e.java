/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushMessage (obfuscated as com.xiaomi.mipush.sdk.e),
 * which no registry serves.
 */
package com.xiaomi.mipush.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a push message's id, topic, alias, content and extras; null extras become an empty map.
 */
public class e {

	private final String messageId;
	private final String topic;
	private final String alias;
	private final String content;
	private final Map<String, String> extra;

	public e(String messageId, String topic, String alias, String content, Map<String, String> extra) {
		this.messageId = messageId;
		this.topic = topic;
		this.alias = alias;
		this.content = content;
		this.extra = extra != null ? extra : new HashMap<String, String>();
	}

	/** getMessageId */
	public String c() {
		return messageId;
	}

	/** getAlias */
	public String d() {
		return alias;
	}

	/** getTopic */
	public String e() {
		return topic;
	}

	/** getExtra */
	public Map<String, String> i() {
		return extra;
	}

	@Override
	public String toString() {
		return "messageId={" + messageId + "},topic={" + topic + "},alias={" + alias + "},content={" + content
				+ "},extra={" + extra + "}";
	}
}
