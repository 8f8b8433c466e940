/*
 * Wire request with an INT64 last_id and an INT32 count, the same two fields that open
 * PB_WaItemsReq; both stay null unless they are set through the Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaMyHisDatesReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long last_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer count;

	public PB_WaMyHisDatesReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaMyHisDatesReq> {
		private PB_WaMyHisDatesReq m;

		private PB_WaMyHisDatesReq m() {
			if (m == null) m = new PB_WaMyHisDatesReq();
			return m;
		}

		public Builder last_id(Long v) { m().last_id = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_WaMyHisDatesReq build() {
			// Returns the one instance the builder holds.
			return m();
		}
	}
}
