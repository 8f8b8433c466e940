/*
 * Wire message with a single INT32 result field (tag 1); the Builder creates the instance on its
 * first call, build() returns it, and result stays null if it was never set.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_TdcLoginRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_TdcLoginRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_TdcLoginRsp> {
		private PB_TdcLoginRsp m;

		private PB_TdcLoginRsp m() {
			if (m == null) m = new PB_TdcLoginRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_TdcLoginRsp build() {
			return m();
		}
	}
}
