/*
 * Request with a 64-bit did and two strings, username and phone, assembled by a Builder whose
 * setters write into one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/**
 * 申请加入公司(did): 申请人的姓名和手机号; 应答为 PB_RstResultRsp
 */
public final class PB_RstApplyJoinReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long did;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String username;

	/**
	 * A STRING, so a leading zero or plus sign survives, which a numeric type would lose.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String phone;

	public PB_RstApplyJoinReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstApplyJoinReq> {
		private PB_RstApplyJoinReq m;

		private PB_RstApplyJoinReq m() {
			if (m == null) m = new PB_RstApplyJoinReq();
			return m;
		}

		public Builder did(Long v) { m().did = v; return this; }
		public Builder username(String v) { m().username = v; return this; }
		public Builder phone(String v) { m().phone = v; return this; }

		/**
		 * Returns the same object on every call, so setter calls made after build() still change
		 * it.
		 */
		@Override
		public PB_RstApplyJoinReq build() {
			return m();
		}
	}
}
