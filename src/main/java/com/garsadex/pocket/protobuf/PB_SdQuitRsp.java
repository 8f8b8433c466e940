/*
 * Holds only an int32 result. The Builder creates the message on first use and build() returns it,
 * so a Builder with no result() call yields a message whose result is null.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdQuitRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_SdQuitRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdQuitRsp> {
		private PB_SdQuitRsp m;

		private PB_SdQuitRsp m() {
			if (m == null) m = new PB_SdQuitRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_SdQuitRsp build() {
			return m();
		}
	}
}
