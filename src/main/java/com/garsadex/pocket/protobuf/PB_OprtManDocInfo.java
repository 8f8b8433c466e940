/*
 * Status record for one document: its creation time, an INT32 state, a success_count, a reason
 * string and a PB_Attachment in docs. The Builder assembles it by filling one lazily created
 * instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManDocInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long create_time;

	/**
	 * state is a bare INT32, not an enum, so any integer is accepted here.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer state;

	/**
	 * INT32 counter, so values above 2147483647 do not fit.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer success_count;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String reason;

	@ProtoField(tag = 5)
	public PB_Attachment docs;

	public PB_OprtManDocInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManDocInfo> {
		private PB_OprtManDocInfo m;

		private PB_OprtManDocInfo m() {
			if (m == null) m = new PB_OprtManDocInfo();
			return m;
		}

		public Builder create_time(Long v) { m().create_time = v; return this; }
		public Builder state(Integer v) { m().state = v; return this; }
		public Builder success_count(Integer v) { m().success_count = v; return this; }
		public Builder reason(String v) { m().reason = v; return this; }
		public Builder docs(PB_Attachment v) { m().docs = v; return this; }

		@Override
		public PB_OprtManDocInfo build() {
			return m();
		}
	}
}
