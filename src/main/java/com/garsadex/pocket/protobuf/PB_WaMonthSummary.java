/*
 * Wire message for one summary entry: an INT32 normal_count, a list of PB_WaReportTypeData
 * reports, and two lists of PB_WaSignRecord named signs and unsigns. PB_WaMonthSummaryRsp returns
 * a list of these.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaMonthSummary extends Message {

	/**
	 * Tags in this message start at 2; renumbering normal_count to 1 would change how already
	 * encoded data is read.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer normal_count;

	@ProtoField(tag = 3, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaReportTypeData> reports;

	@ProtoField(tag = 4, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignRecord> signs;

	/**
	 * signs and unsigns share the PB_WaSignRecord type and are told apart only by their tags, 4
	 * and 5.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_WaSignRecord> unsigns;

	public PB_WaMonthSummary() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaMonthSummary> {
		private PB_WaMonthSummary m;

		private PB_WaMonthSummary m() {
			if (m == null) m = new PB_WaMonthSummary();
			return m;
		}

		public Builder normal_count(Integer v) { m().normal_count = v; return this; }
		public Builder reports(List<PB_WaReportTypeData> v) { m().reports = v; return this; }
		public Builder signs(List<PB_WaSignRecord> v) { m().signs = v; return this; }
		public Builder unsigns(List<PB_WaSignRecord> v) { m().unsigns = v; return this; }

		@Override
		public PB_WaMonthSummary build() {
			return m();
		}
	}
}
