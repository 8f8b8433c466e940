/*
 * Wire request that asks about a version update: client type, the required client version string
 * and the client system. Its Builder setters fill one lazily created message, which build()
 * returns.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthVersionUpdateReq extends Message {

	/**
	 * 客户端类型
	 */
	@ProtoField(tag = 1, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;

	/**
	 * 客户端版本号
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String client_version;

	// 需要用户升级时需要用
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String client_system;

	public PB_AthVersionUpdateReq() {
		super(new Builder());
	}

	/**
	 * build() returns the same instance on every call, so one Builder cannot produce two
	 * independent requests.
	 */
	public static final class Builder extends Message.Builder<PB_AthVersionUpdateReq> {
		private PB_AthVersionUpdateReq m;

		private PB_AthVersionUpdateReq m() {
			if (m == null) m = new PB_AthVersionUpdateReq();
			return m;
		}

		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }
		public Builder client_version(String v) { m().client_version = v; return this; }
		public Builder client_system(String v) { m().client_system = v; return this; }

		@Override
		public PB_AthVersionUpdateReq build() {
			return m();
		}
	}
}
