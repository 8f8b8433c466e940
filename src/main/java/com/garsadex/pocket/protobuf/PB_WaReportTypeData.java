/*
 * One row inside PB_WaPersonReportSub.type_data: INT32 type, sub_type, count and period, plus an
 * INT64 start_time and end_time.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaReportTypeData extends Message {

	/**
	 * type is a plain INT32, not an ENUM field, so any int value encodes; nothing in this class
	 * ties it to an enum.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer type;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer sub_type;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer period;

	@ProtoField(tag = 5, type = Message.Datatype.INT64)
	public Long start_time;

	@ProtoField(tag = 6, type = Message.Datatype.INT64)
	public Long end_time;

	public PB_WaReportTypeData() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaReportTypeData> {
		private PB_WaReportTypeData m;

		/**
		 * Lazily creates the row; setters called after build() still change the returned row.
		 */
		private PB_WaReportTypeData m() {
			if (m == null) m = new PB_WaReportTypeData();
			return m;
		}

		public Builder type(Integer v) { m().type = v; return this; }
		public Builder sub_type(Integer v) { m().sub_type = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder period(Integer v) { m().period = v; return this; }
		public Builder start_time(Long v) { m().start_time = v; return this; }
		public Builder end_time(Long v) { m().end_time = v; return this; }

		@Override
		public PB_WaReportTypeData build() {
			return m();
		}
	}
}
