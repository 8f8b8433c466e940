/*
 * Request for sign records and positions, paired by name with PB_WaStatListRsp. It names a
 * server_id and a date, filters by group_ids, wa_type, out_type and outside, and carries a nested
 * sign_key or not_sign_key plus order_id, count and index. Each field is optional; null ones are
 * left out of the encoding.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStatListReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	/**
	 * group_ids is a repeated INT64 list stored as passed in; a null or empty list sends no group
	 * entries.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> group_ids;

	@ProtoField(tag = 4, type = Message.Datatype.ENUM)
	public PB_WaType wa_type;

	/**
	 * sign_key and not_sign_key are independent fields; nothing in this class stops both from
	 * being set.
	 */
	@ProtoField(tag = 5, type = Message.Datatype.MESSAGE)
	public PB_WaStatSignKey sign_key;

	@ProtoField(tag = 6, type = Message.Datatype.MESSAGE)
	public PB_WaStatNotSignKey not_sign_key;

	@ProtoField(tag = 7, type = Message.Datatype.ENUM)
	public PB_WaOutType out_type;

	@ProtoField(tag = 8, type = Message.Datatype.INT64)
	public Long order_id;

	@ProtoField(tag = 9, type = Message.Datatype.INT32)
	public Integer count;

	/**
	 * index is a plain INT32 and is sent with no bounds check, including negative values.
	 */
	@ProtoField(tag = 10, type = Message.Datatype.INT32)
	public Integer index;

	@ProtoField(tag = 11, type = Message.Datatype.BOOL)
	public Boolean from_record;

	@ProtoField(tag = 12, type = Message.Datatype.BOOL)
	public Boolean outside;

	public PB_WaStatListReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaStatListReq> {
		private PB_WaStatListReq m;

		/**
		 * m is null until the first setter or build() call, after which the same instance is
		 * filled and returned.
		 */
		private PB_WaStatListReq m() {
			if (m == null) m = new PB_WaStatListReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder group_ids(List<Long> v) { m().group_ids = v; return this; }
		public Builder wa_type(PB_WaType v) { m().wa_type = v; return this; }
		public Builder sign_key(PB_WaStatSignKey v) { m().sign_key = v; return this; }
		public Builder not_sign_key(PB_WaStatNotSignKey v) { m().not_sign_key = v; return this; }
		public Builder out_type(PB_WaOutType v) { m().out_type = v; return this; }
		public Builder order_id(Long v) { m().order_id = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }
		public Builder outside(Boolean v) { m().outside = v; return this; }

		@Override
		public PB_WaStatListReq build() {
			return m();
		}
	}
}
