/*
 * Wire request with a repeated INT64 pids list (tag 1) and an INT64 date (tag 2); the Builder sets
 * both on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaMonthSummaryReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> pids;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	public PB_WaMonthSummaryReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaMonthSummaryReq> {
		private PB_WaMonthSummaryReq m;

		private PB_WaMonthSummaryReq m() {
			if (m == null) m = new PB_WaMonthSummaryReq();
			return m;
		}

		/**
		 * Stores the caller's list itself; an unset pids field reads as null, not as an empty
		 * list.
		 */
		public Builder pids(List<Long> v) { m().pids = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }

		@Override
		public PB_WaMonthSummaryReq build() {
			return m();
		}
	}
}
