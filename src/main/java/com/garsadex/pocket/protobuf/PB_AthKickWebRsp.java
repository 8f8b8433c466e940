/*
 * Reply to the kick-web request holding only a nullable INT32 result; the Builder creates the
 * message on first use and build() returns that same object on every call.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthKickWebRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_AthKickWebRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthKickWebRsp> {
		private PB_AthKickWebRsp m;

		private PB_AthKickWebRsp m() {
			if (m == null) m = new PB_AthKickWebRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_AthKickWebRsp build() {
			return m();
		}
	}
}
