/*
 * Wire response with three INT32 counts, personnel_count, travel_count and other_count, declared
 * in the same order as the three PB_WaOutType values.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaOutsideStatsRsp extends Message {

	/**
	 * The counts are boxed Integers, so an unset count is null, not 0, and summing them by
	 * auto-unboxing throws NullPointerException on null.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer personnel_count;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer travel_count;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer other_count;

	public PB_WaOutsideStatsRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaOutsideStatsRsp> {
		private PB_WaOutsideStatsRsp m;

		private PB_WaOutsideStatsRsp m() {
			if (m == null) m = new PB_WaOutsideStatsRsp();
			return m;
		}

		public Builder personnel_count(Integer v) { m().personnel_count = v; return this; }
		public Builder travel_count(Integer v) { m().travel_count = v; return this; }
		public Builder other_count(Integer v) { m().other_count = v; return this; }

		@Override
		public PB_WaOutsideStatsRsp build() {
			// Returns the same instance on each call.
			return m();
		}
	}
}
