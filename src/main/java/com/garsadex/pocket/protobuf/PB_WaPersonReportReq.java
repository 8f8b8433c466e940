/*
 * Request for person reports, paired by name with PB_WaPersonReportRsp; a caller fills it through
 * the Builder setters and then calls build(). Every field is optional and a null one is left out
 * of the encoding.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaPersonReportReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	/**
	 * Its meaning depends on the single flag below, as that field's comment says.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 5, type = Message.Datatype.BOOL)
	public Boolean from_record;

	/** 只取 pid 这一个人的报表（否则 pid 为分页游标） */
	@ProtoField(tag = 6, type = Message.Datatype.BOOL)
	public Boolean single;

	public PB_WaPersonReportReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaPersonReportReq> {
		private PB_WaPersonReportReq m;

		/**
		 * m is null until the first setter or build() call; all later calls reuse the same
		 * instance instead of copying it.
		 */
		private PB_WaPersonReportReq m() {
			if (m == null) m = new PB_WaPersonReportReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }
		public Builder single(Boolean v) { m().single = v; return this; }

		@Override
		public PB_WaPersonReportReq build() {
			return m();
		}
	}
}
