/*
 * Wire request with an INT64 server_id, a repeated INT64 dates list and a BOOL from_record flag;
 * the Builder sets each field on one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import java.util.List;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaOverTimeStatReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	/**
	 * Tags jump from 1 to 3; keep dates at 3, because the tag, not the field order, identifies it
	 * on the wire.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
	public List<Long> dates;

	@ProtoField(tag = 4, type = Message.Datatype.BOOL)
	public Boolean from_record;

	public PB_WaOverTimeStatReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaOverTimeStatReq> {
		private PB_WaOverTimeStatReq m;

		private PB_WaOverTimeStatReq m() {
			if (m == null) m = new PB_WaOverTimeStatReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder dates(List<Long> v) { m().dates = v; return this; }
		public Builder from_record(Boolean v) { m().from_record = v; return this; }

		@Override
		public PB_WaOverTimeStatReq build() {
			return m();
		}
	}
}
