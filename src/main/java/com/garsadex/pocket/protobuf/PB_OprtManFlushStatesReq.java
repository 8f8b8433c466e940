/*
 * Request with a start_hash string and an INT32 count. Its Builder fills one lazily made instance,
 * and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManFlushStatesReq extends Message {

	/**
	 * start_hash is a STRING, while PB_OprtManDocResult keeps file_hash as BYTES, so one cannot be
	 * used for the other without converting it.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String start_hash;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer count;

	public PB_OprtManFlushStatesReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManFlushStatesReq> {
		private PB_OprtManFlushStatesReq m;

		private PB_OprtManFlushStatesReq m() {
			if (m == null) m = new PB_OprtManFlushStatesReq();
			return m;
		}

		public Builder start_hash(String v) { m().start_hash = v; return this; }
		public Builder count(Integer v) { m().count = v; return this; }

		@Override
		public PB_OprtManFlushStatesReq build() {
			return m();
		}
	}
}
