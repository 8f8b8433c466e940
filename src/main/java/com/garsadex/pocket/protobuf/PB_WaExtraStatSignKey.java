/*
 * Wire message pairing an INT32 count (tag 1) with an INT64 order_id (tag 2), sent as the sign_key
 * of PB_WaExtraDetailsReq; the Builder fills one lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaExtraStatSignKey extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer count;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long order_id;

	public PB_WaExtraStatSignKey() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaExtraStatSignKey> {
		private PB_WaExtraStatSignKey m;

		private PB_WaExtraStatSignKey m() {
			if (m == null) m = new PB_WaExtraStatSignKey();
			return m;
		}

		public Builder count(Integer v) { m().count = v; return this; }
		public Builder order_id(Long v) { m().order_id = v; return this; }

		@Override
		public PB_WaExtraStatSignKey build() {
			// build() can be called repeatedly and returns the same object each time.
			return m();
		}
	}
}
