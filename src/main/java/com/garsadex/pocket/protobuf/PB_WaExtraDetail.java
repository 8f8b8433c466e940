/*
 * Wire message holding nine optional fields for one pid: a work_type, INT64 sign-on and sign-off
 * times, an INT32 bound and a BOOL out flag for each side, and an order_id. PB_WaExtraDetailsRsp
 * returns a repeated list of these. The Builder sets each field on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaExtraDetail extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer work_type;

	/**
	 * Tags 3 to 8 come in on/off pairs; each tag number must stay unique and unchanged, because
	 * the wire format identifies fields by tag, not by name.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long sign_on_time;

	@ProtoField(tag = 4, type = Message.Datatype.INT64)
	public Long sign_off_time;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer sign_on_bound;

	@ProtoField(tag = 6, type = Message.Datatype.INT32)
	public Integer sign_off_bound;

	@ProtoField(tag = 7, type = Message.Datatype.BOOL)
	public Boolean sign_on_out;

	@ProtoField(tag = 8, type = Message.Datatype.BOOL)
	public Boolean sign_off_out;

	/**
	 * Like the times, order_id is a boxed Long, so an unset value reads as null rather than 0 and
	 * readers must null-check it before unboxing.
	 */
	@ProtoField(tag = 9, type = Message.Datatype.INT64)
	public Long order_id;

	public PB_WaExtraDetail() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaExtraDetail> {
		private PB_WaExtraDetail m;

		private PB_WaExtraDetail m() {
			if (m == null) m = new PB_WaExtraDetail();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder work_type(Integer v) { m().work_type = v; return this; }
		public Builder sign_on_time(Long v) { m().sign_on_time = v; return this; }
		public Builder sign_off_time(Long v) { m().sign_off_time = v; return this; }
		public Builder sign_on_bound(Integer v) { m().sign_on_bound = v; return this; }
		public Builder sign_off_bound(Integer v) { m().sign_off_bound = v; return this; }
		public Builder sign_on_out(Boolean v) { m().sign_on_out = v; return this; }
		public Builder sign_off_out(Boolean v) { m().sign_off_out = v; return this; }
		public Builder order_id(Long v) { m().order_id = v; return this; }

		@Override
		public PB_WaExtraDetail build() {
			return m();
		}
	}
}
