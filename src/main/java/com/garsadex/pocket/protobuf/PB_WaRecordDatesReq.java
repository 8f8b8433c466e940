/*
 * Request for a list of dates, paired by name with PB_WaRecordDatesRsp; last_date, count and
 * deleted are sent as given, with no checks in this class.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaRecordDatesReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long last_date;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer count;

	/**
	 * A null Boolean is left out of the encoding, so the peer sees it as unset rather than as
	 * false.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.BOOL)
	public Boolean deleted;

	public PB_WaRecordDatesReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaRecordDatesReq> {
		private PB_WaRecordDatesReq m;

		/**
		 * The first setter or build() call creates the message, and the Builder keeps returning
		 * that one instance.
		 */
		private PB_WaRecordDatesReq m() {
			if (m == null) m = new PB_WaRecordDatesReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder last_date(Long v) { m().last_date = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder deleted(Boolean v) { m().deleted = v; return this; }

		@Override
		public PB_WaRecordDatesReq build() {
			return m();
		}
	}
}
