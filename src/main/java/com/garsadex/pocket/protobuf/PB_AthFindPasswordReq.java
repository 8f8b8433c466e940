/*
 * Wire request for password recovery, carrying the required login account, an optional company
 * did, a captcha and unique code, and the new password as raw bytes. According to the field notes,
 * the first attempt omits the captcha and the second carries the verified one.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthFindPasswordReq extends Message {

	/**
	 * 登录时用户输入的登录账号
	 */
	@ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
	public String login_account;

	/**
	 * 企业did，默认不填 按登录账号查询
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long did;
	
	/**
	 * 第一次找回没有校验信息，第二次找回带上校验过的信息
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String captcha;
	
	/**
	 * 校验码、identify_code
	 */
	@ProtoField(tag = 5, type = Message.Datatype.STRING)
	public String unique_code;
	
	/**
	 * 要设置的密码 
	 */
	@ProtoField(tag = 4, type = Message.Datatype.BYTES)
	public ByteString new_password;

	public PB_AthFindPasswordReq() {
		super(new Builder());
	}

	/**
	 * Setters write into one lazily created message, which build() returns as is.
	 */
	public static final class Builder extends Message.Builder<PB_AthFindPasswordReq> {
		private PB_AthFindPasswordReq m;

		private PB_AthFindPasswordReq m() {
			if (m == null) m = new PB_AthFindPasswordReq();
			return m;
		}

		public Builder login_account(String v) { m().login_account = v; return this; }
		public Builder did(Long v) { m().did = v; return this; }
		public Builder captcha(String v) { m().captcha = v; return this; }
		public Builder unique_code(String v) { m().unique_code = v; return this; }
		/**
		 * new_password is a BYTES field held as a Wire ByteString, not a String, so callers
		 * convert the password to bytes themselves.
		 */
		public Builder new_password(ByteString v) { m().new_password = v; return this; }

		@Override
		public PB_AthFindPasswordReq build() {
			return m();
		}
	}
}
