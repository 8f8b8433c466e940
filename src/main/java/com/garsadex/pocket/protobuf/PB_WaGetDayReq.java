/*
 * Wire request with three INT64 fields: server_id (tag 1), date (tag 2) and last_update (tag 3).
 * The Builder sets them on one lazily created instance, and any field left unset stays null.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaGetDayReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long date;

	/**
	 * This code fixes no unit or epoch for date and last_update; both travel as plain INT64
	 * values.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long last_update;

	public PB_WaGetDayReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaGetDayReq> {
		private PB_WaGetDayReq m;

		private PB_WaGetDayReq m() {
			if (m == null) m = new PB_WaGetDayReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder date(Long v) { m().date = v; return this; }
		public Builder last_update(Long v) { m().last_update = v; return this; }

		@Override
		public PB_WaGetDayReq build() {
			return m();
		}
	}
}
