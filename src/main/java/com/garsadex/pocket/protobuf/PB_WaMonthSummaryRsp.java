/*
 * Wire response with one repeated field, summaries, a list of PB_WaMonthSummary messages at tag 1;
 * the Builder stores it on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaMonthSummaryRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaMonthSummary> summaries;

	public PB_WaMonthSummaryRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaMonthSummaryRsp> {
		private PB_WaMonthSummaryRsp m;

		private PB_WaMonthSummaryRsp m() {
			if (m == null) m = new PB_WaMonthSummaryRsp();
			return m;
		}

		/**
		 * No copy is taken here, and passing null leaves summaries null.
		 */
		public Builder summaries(List<PB_WaMonthSummary> v) { m().summaries = v; return this; }

		@Override
		public PB_WaMonthSummaryRsp build() {
			return m();
		}
	}
}
