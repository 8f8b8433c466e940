/*
 * Count reply with an INT32 result code and an INT32 num; both stay null unless they are set
 * through the Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ImGetGroupMsgNumRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer num;

	public PB_ImGetGroupMsgNumRsp() {
		super(new Builder());
	}

	/**
	 * Setters return this for chaining; for example, new Builder().result(0).num(5).build() gives
	 * a message with result 0 and num 5.
	 */
	public static final class Builder extends Message.Builder<PB_ImGetGroupMsgNumRsp> {
		private PB_ImGetGroupMsgNumRsp m;

		private PB_ImGetGroupMsgNumRsp m() {
			if (m == null) m = new PB_ImGetGroupMsgNumRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder num(Integer v) { m().num = v; return this; }

		@Override
		public PB_ImGetGroupMsgNumRsp build() {
			return m();
		}
	}
}
