/*
 * Wire protobuf request carrying an int64 id and an int32 type, both boxed and null when unset.
 * The nested Builder lazily creates one instance and returns that same instance from build.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStdPositionReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long id;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer type;

	public PB_WaStdPositionReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaStdPositionReq> {
		private PB_WaStdPositionReq m;

		private PB_WaStdPositionReq m() {
			if (m == null) m = new PB_WaStdPositionReq();
			return m;
		}

		public Builder id(Long v) { m().id = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }

		@Override
		public PB_WaStdPositionReq build() {
			return m();
		}
	}
}
