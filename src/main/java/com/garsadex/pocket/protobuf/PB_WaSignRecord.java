/*
 * Full form of one sign record with 25 fields: ids, sign and std times, the kind of sign (wa_type,
 * sign_index, half_day, time_type, range_type, bound_type, mode), location data, an out type and
 * reason with attachments, and an order id. It is carried singly in PB_WaSignRsp.record and as a
 * list in PB_WaStatListRsp.records. Every field is a public boxed value or list and is null until
 * set.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignRecord extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	/**
	 * sign_time and std_time are raw INT64 numbers; this class does no time conversion, so their
	 * unit is whatever both ends use.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long sign_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long std_time;

	@ProtoField(tag = 5, type = Message.Datatype.ENUM)
	public PB_WaType wa_type;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer sign_index;

	@ProtoField(tag = 7, type = Message.Datatype.INT32)
	public Integer half_day;

	/**
	 * The three enum fields from here read PB_WaSignTimeType (on, late, early), PB_WaSignRangeType
	 * (in, out) and PB_WaSignBoundType (valid, invalid).
	 */
	@ProtoField(tag = 8, type = Message.Datatype.ENUM)
	public PB_WaSignTimeType time_type;

	@ProtoField(tag = 9, type = Message.Datatype.ENUM)
	public PB_WaSignRangeType range_type;

	@ProtoField(tag = 10, type = Message.Datatype.ENUM)
	public PB_WaSignBoundType bound_type;

	@ProtoField(tag = 11, type = Message.Datatype.ENUM)
	public PB_WaMode mode;

	@ProtoField(tag = 12, type = Message.Datatype.INT32)
	public Integer extra_flag;

	@ProtoField(tag = 13, type = Message.Datatype.INT64)
	public Long work_time;

	/**
	 * address and original_address are separate strings, so setting one never changes the other.
	 */
	@ProtoField(tag = 14, type = Message.Datatype.STRING)
	public String address;

	/**
	 * Coordinates are DOUBLE, while std_location below is a STRING and holds no numbers of its
	 * own.
	 */
	@ProtoField(tag = 15, type = Message.Datatype.DOUBLE)
	public Double latitude;

	@ProtoField(tag = 16, type = Message.Datatype.DOUBLE)
	public Double longitude;

	@ProtoField(tag = 17, type = Message.Datatype.STRING)
	public String original_address;

	@ProtoField(tag = 18, type = Message.Datatype.INT32)
	public Integer loc_type;

	@ProtoField(tag = 19, type = Message.Datatype.ENUM)
	public PB_WaOutType out_type;

	@ProtoField(tag = 20, type = Message.Datatype.STRING)
	public String reason;

	/**
	 * The Builder stores the attachment list passed in, so changing that list afterwards changes
	 * this record too.
	 */
	@ProtoField(tag = 21, type = Message.Datatype.MESSAGE, label = Message.Label.REPEATED)
	public List<PB_Attachment> attachments;

	@ProtoField(tag = 22, type = Message.Datatype.INT64)
	public Long position_id;

	@ProtoField(tag = 23, type = Message.Datatype.STRING)
	public String std_location;

	@ProtoField(tag = 24, type = Message.Datatype.INT64)
	public Long order_id;

	/**
	 * unsigned is only a field name; Java has no unsigned keyword, so it compiles as a normal
	 * identifier.
	 */
	@ProtoField(tag = 25, type = Message.Datatype.BOOL)
	public Boolean unsigned;

	public PB_WaSignRecord() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignRecord> {
		private PB_WaSignRecord m;

		/**
		 * Lazily creates the record; every setter below returns this Builder so calls can be
		 * chained.
		 */
		private PB_WaSignRecord m() {
			if (m == null) m = new PB_WaSignRecord();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder sign_time(Long v) { m().sign_time = v; return this; }
		public Builder std_time(Long v) { m().std_time = v; return this; }
		public Builder wa_type(PB_WaType v) { m().wa_type = v; return this; }
		public Builder sign_index(Integer v) { m().sign_index = v; return this; }
		public Builder half_day(Integer v) { m().half_day = v; return this; }
		public Builder time_type(PB_WaSignTimeType v) { m().time_type = v; return this; }
		public Builder range_type(PB_WaSignRangeType v) { m().range_type = v; return this; }
		public Builder bound_type(PB_WaSignBoundType v) { m().bound_type = v; return this; }
		public Builder mode(PB_WaMode v) { m().mode = v; return this; }
		public Builder extra_flag(Integer v) { m().extra_flag = v; return this; }
		public Builder work_time(Long v) { m().work_time = v; return this; }
		public Builder address(String v) { m().address = v; return this; }
		public Builder latitude(Double v) { m().latitude = v; return this; }
		public Builder longitude(Double v) { m().longitude = v; return this; }
		public Builder original_address(String v) { m().original_address = v; return this; }
		public Builder loc_type(Integer v) { m().loc_type = v; return this; }
		public Builder out_type(PB_WaOutType v) { m().out_type = v; return this; }
		public Builder reason(String v) { m().reason = v; return this; }
		public Builder attachments(List<PB_Attachment> v) { m().attachments = v; return this; }
		public Builder position_id(Long v) { m().position_id = v; return this; }
		public Builder std_location(String v) { m().std_location = v; return this; }
		public Builder order_id(Long v) { m().order_id = v; return this; }
		public Builder unsigned(Boolean v) { m().unsigned = v; return this; }

		@Override
		public PB_WaSignRecord build() {
			return m();
		}
	}
}
