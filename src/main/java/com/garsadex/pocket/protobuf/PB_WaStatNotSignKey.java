/*
 * Pair of an INT64 pid and an INT32 index, carried in PB_WaStatListReq.not_sign_key.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaStatNotSignKey extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long pid;

	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer index;

	public PB_WaStatNotSignKey() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaStatNotSignKey> {
		private PB_WaStatNotSignKey m;

		/**
		 * Lazily creates the key; build() returns that same object.
		 */
		private PB_WaStatNotSignKey m() {
			if (m == null) m = new PB_WaStatNotSignKey();
			return m;
		}

		public Builder pid(Long v) { m().pid = v; return this; }
		public Builder index(Integer v) { m().index = v; return this; }

		@Override
		public PB_WaStatNotSignKey build() {
			return m();
		}
	}
}
