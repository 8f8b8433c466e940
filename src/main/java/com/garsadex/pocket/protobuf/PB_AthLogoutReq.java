/*
 * Wire logout request naming the login account, client type and device id, all optional, built
 * through a lazy Builder whose build() returns the filled instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthLogoutReq extends Message {

	/**
	 * 登录账号 电子邮箱、域内用户AD账号、微信OpenID等
	 */
	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String login_account;
	
	/**
	 * 客户端类型  
	 */
	@ProtoField(tag = 3, type = Message.Datatype.ENUM)
	public PB_ClientDevType cdt;
	
	/**
	 * 设备唯一标识
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long did;

	public PB_AthLogoutReq() {
		super(new Builder());
	}

	/**
	 * Each setter returns this for chaining, and all of them write into the single instance from
	 * m().
	 */
	public static final class Builder extends Message.Builder<PB_AthLogoutReq> {
		private PB_AthLogoutReq m;

		private PB_AthLogoutReq m() {
			if (m == null) m = new PB_AthLogoutReq();
			return m;
		}

		public Builder login_account(String v) { m().login_account = v; return this; }
		public Builder cdt(PB_ClientDevType v) { m().cdt = v; return this; }
		public Builder did(Long v) { m().did = v; return this; }

		@Override
		public PB_AthLogoutReq build() {
			return m();
		}
	}
}
