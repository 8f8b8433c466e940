/*
 * Response to PB_WaRecordDatesReq: two repeated INT64 date lists and an INT32 result code.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaRecordDatesRsp extends Message {

	/**
	 * Each element is a boxed Long; the Builder stores the list passed in, so later changes to
	 * that list show up in this message.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> dates;

	@ProtoField(tag = 2, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> over_time_dates;

	/** 结果码，0 为成功（应答总有内容） */
	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer result;

	public PB_WaRecordDatesRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaRecordDatesRsp> {
		private PB_WaRecordDatesRsp m;

		/**
		 * Created once on first use; build() returns the instance the setters filled.
		 */
		private PB_WaRecordDatesRsp m() {
			if (m == null) m = new PB_WaRecordDatesRsp();
			return m;
		}

		public Builder dates(List<Long> v) { m().dates = v; return this; }
		public Builder over_time_dates(List<Long> v) { m().over_time_dates = v; return this; }
		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_WaRecordDatesRsp build() {
			return m();
		}
	}
}
