/*
 * Carries one agent action: sid and action numbers, an opaque byte payload and a result code; it
 * is the repeated item of both PB_AgentReq and PB_AgentRsp.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AgentItem extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer sid;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer action;

	/**
	 * The payload is raw bytes in a ByteString; this class does not parse it.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.BYTES)
	public ByteString data;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer result;

	public PB_AgentItem() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AgentItem> {
		private PB_AgentItem m;

		private PB_AgentItem m() {
			if (m == null) m = new PB_AgentItem();
			return m;
		}

		public Builder sid(Integer v) { m().sid = v; return this; }
		public Builder action(Integer v) { m().action = v; return this; }
		/**
		 * Stores the given ByteString reference as the payload.
		 */
		public Builder data(ByteString v) { m().data = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_AgentItem build() {
			return m();
		}
	}
}
