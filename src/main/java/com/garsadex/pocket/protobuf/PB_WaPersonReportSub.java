/*
 * One entry of PB_WaPersonReport.subs, grouping PB_WaReportTypeData rows under an INT32 period.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaPersonReportSub extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer period;

	@ProtoField(tag = 2, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaReportTypeData> type_data;

	public PB_WaPersonReportSub() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaPersonReportSub> {
		private PB_WaPersonReportSub m;

		/**
		 * The first setter or build() call creates the instance; every later call on this Builder
		 * returns the same one.
		 */
		private PB_WaPersonReportSub m() {
			if (m == null) m = new PB_WaPersonReportSub();
			return m;
		}

		public Builder period(Integer v) { m().period = v; return this; }
		public Builder type_data(List<PB_WaReportTypeData> v) { m().type_data = v; return this; }

		@Override
		public PB_WaPersonReportSub build() {
			return m();
		}
	}
}
