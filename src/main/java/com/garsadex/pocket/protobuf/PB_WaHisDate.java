/*
 * Wire message pairing an INT64 date with an INT64 server_id; PB_WaMyHisDatesRsp returns a
 * repeated list of these, and the Builder sets both fields on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaHisDate extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long date;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long server_id;

	public PB_WaHisDate() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaHisDate> {
		private PB_WaHisDate m;

		private PB_WaHisDate m() {
			if (m == null) m = new PB_WaHisDate();
			return m;
		}

		public Builder date(Long v) { m().date = v; return this; }
		public Builder server_id(Long v) { m().server_id = v; return this; }

		@Override
		public PB_WaHisDate build() {
			// Returns the same instance on every call.
			return m();
		}
	}
}
