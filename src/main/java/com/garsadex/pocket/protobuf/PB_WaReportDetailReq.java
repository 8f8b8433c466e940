/*
 * Requests report details for one pid over a start_time to end_time span, filtered by a
 * PB_WaPersonReportDetailType such as WA_REPORT_LATE. A from_record flag and server_id complete
 * it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaReportDetailReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	/**
	 * Nothing here checks that start_time is not after end_time; both INT64 values are sent
	 * exactly as set.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long start_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long end_time;

	@ProtoField(tag = 5, type = Message.Datatype.ENUM)
	public PB_WaPersonReportDetailType type;

	@ProtoField(tag = 6, type = Message.Datatype.BOOL)
	public Boolean from_record;

	public PB_WaReportDetailReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaReportDetailReq> {
		private PB_WaReportDetailReq m;

		/**
		 * m is created on the first setter or build() call and reused after that, so build() can
		 * be called more than once and gives the same object.
		 */
		private PB_WaReportDetailReq m() {
			if (m == null) m = new PB_WaReportDetailReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder start_time(Long v) { m().start_time = v; return this; }
		public Builder end_time(Long v) { m().end_time = v; return this; }
		public Builder type(PB_WaPersonReportDetailType v) { m().type = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }

		@Override
		public PB_WaReportDetailReq build() {
			return m();
		}
	}
}
