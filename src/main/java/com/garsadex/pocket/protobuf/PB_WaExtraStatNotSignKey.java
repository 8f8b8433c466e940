/*
 * Wire message pairing an INT32 count with an INT64 pid. It fills the not_sign_key field of
 * PB_WaExtraDetailsReq, next to the sign key, which pairs a count with an order_id instead.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaExtraStatNotSignKey extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long pid;

	public PB_WaExtraStatNotSignKey() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaExtraStatNotSignKey> {
		private PB_WaExtraStatNotSignKey m;

		/**
		 * Either field stays null when its setter is skipped.
		 */
		private PB_WaExtraStatNotSignKey m() {
			if (m == null) m = new PB_WaExtraStatNotSignKey();
			return m;
		}

		public Builder count(Integer v) { m().count = v; return this; }
		public Builder pid(Long v) { m().pid = v; return this; }

		@Override
		public PB_WaExtraStatNotSignKey build() {
			return m();
		}
	}
}
