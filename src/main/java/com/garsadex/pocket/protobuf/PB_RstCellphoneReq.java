/*
 * Holds three optional fields under wire tags 1 to 3: a ByteString and two strings. The nested
 * Builder creates one message on its first setter call, and each setter writes straight into it.
 * build() returns that same object, so calling a setter after build() changes the message already
 * handed out.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 更换绑定手机号的各步: 核对登录密码(password 为密码的摘要)、提交新号码、核对短信验证码
 */
public final class PB_RstCellphoneReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString password;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String cellphone;

	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String code;

	public PB_RstCellphoneReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstCellphoneReq> {
		private PB_RstCellphoneReq m;

		/**
		 * Creation must stay lazy. The message constructor itself makes a new Builder, so creating
		 * the message while the Builder is being built would recurse without end.
		 */
		private PB_RstCellphoneReq m() {
			if (m == null) m = new PB_RstCellphoneReq();
			return m;
		}

		public Builder password(ByteString v) { m().password = v; return this; }
		public Builder cellphone(String v) { m().cellphone = v; return this; }
		public Builder code(String v) { m().code = v; return this; }

		@Override
		public PB_RstCellphoneReq build() {
			return m();
		}
	}
}
