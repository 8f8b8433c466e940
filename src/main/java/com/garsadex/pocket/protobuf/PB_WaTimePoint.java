/*
 * Wire protobuf message holding one optional int64 late_time; its Builder creates the instance on
 * first use and build returns it, so each Builder yields one message.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaTimePoint extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long late_time;

	public PB_WaTimePoint() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaTimePoint> {
		private PB_WaTimePoint m;

		private PB_WaTimePoint m() {
			if (m == null) m = new PB_WaTimePoint();
			return m;
		}

		public Builder late_time(Long v) { m().late_time = v; return this; }

		@Override
		public PB_WaTimePoint build() {
			return m();
		}
	}
}
