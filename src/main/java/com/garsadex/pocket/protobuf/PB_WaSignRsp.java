/*
 * Wraps one nested PB_WaSignRecord; record is null when not set, so readers must check it before
 * reading its fields.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_WaSignRecord record;

	public PB_WaSignRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignRsp> {
		private PB_WaSignRsp m;

		private PB_WaSignRsp m() {
			if (m == null) m = new PB_WaSignRsp();
			return m;
		}

		public Builder record(PB_WaSignRecord v) { m().record = v; return this; }

		@Override
		public PB_WaSignRsp build() {
			return m();
		}
	}
}
