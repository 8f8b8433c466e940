/*
 * Wire request with an INT64 last_id, an INT32 count, an INT32 sync_mode and a BOOL deleted flag;
 * the code gives no meaning to the sync_mode values. The Builder sets each field on one lazily
 * created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaItemsReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long last_id;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer sync_mode;

	/**
	 * deleted is a boxed Boolean, so it has three states: true, false, and null when unset.
	 */
	@ProtoField(tag = 4, type = Message.Datatype.BOOL)
	public Boolean deleted;

	public PB_WaItemsReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaItemsReq> {
		private PB_WaItemsReq m;

		private PB_WaItemsReq m() {
			if (m == null) m = new PB_WaItemsReq();
			return m;
		}

		public Builder last_id(Long v) { m().last_id = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }
		public Builder sync_mode(Integer v) { m().sync_mode = v; return this; }
		public Builder deleted(Boolean v) { m().deleted = v; return this; }

		@Override
		public PB_WaItemsReq build() {
			return m();
		}
	}
}
