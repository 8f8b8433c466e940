/*
 * Wire request with an INT64 server_id and date, a repeated INT64 group_ids list, an INT32 index,
 * a BOOL from_record flag and a PB_WaType wa_type. The Builder assigns each field on one lazily
 * created instance, and build() returns that instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaOutsideStatsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> group_ids;

	/**
	 * index and wa_type have the same Java types, Integer and PB_WaType, as the index and type
	 * fields of PB_WaDateStatus.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.INT32)
	public Integer index;

	/**
	 * from_record is a boxed Boolean, so an unset value reads as null, neither true nor false.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.BOOL)
	public Boolean from_record;

	@ProtoField(tag = 6, type = Message.Datatype.ENUM)
	public PB_WaType wa_type;

	public PB_WaOutsideStatsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaOutsideStatsReq> {
		private PB_WaOutsideStatsReq m;

		private PB_WaOutsideStatsReq m() {
			if (m == null) m = new PB_WaOutsideStatsReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder group_ids(List<Long> v) { m().group_ids = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }
		public Builder wa_type(PB_WaType v) { m().wa_type = v; return this; }

		@Override
		public PB_WaOutsideStatsReq build() {
			return m();
		}
	}
}
