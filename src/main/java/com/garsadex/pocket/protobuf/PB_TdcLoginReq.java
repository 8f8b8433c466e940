/*
 * Wire message with three fields: tdc_info as a string, ticket as raw bytes in a Wire ByteString,
 * and an INT32 login_type. The Builder sets each field on a single lazily made instance, and
 * build() returns that instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_TdcLoginReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String tdc_info;

	/**
	 * ticket is a BYTES field, so it travels as a length-delimited byte sequence and is not
	 * treated as text.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString ticket;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer login_type;

	public PB_TdcLoginReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_TdcLoginReq> {
		private PB_TdcLoginReq m;

		private PB_TdcLoginReq m() {
			if (m == null) m = new PB_TdcLoginReq();
			return m;
		}

		public Builder tdc_info(String v) { m().tdc_info = v; return this; }
		public Builder ticket(ByteString v) { m().ticket = v; return this; }
		public Builder login_type(Integer v) { m().login_type = v; return this; }

		@Override
		public PB_TdcLoginReq build() {
			return m();
		}
	}
}
