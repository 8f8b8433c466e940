/*
 * Logout reply holding one nullable INT32 result; setters on the Builder write into a lazily made
 * instance, so setting result after build() still changes the built message.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthLogoutRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_AthLogoutRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthLogoutRsp> {
		private PB_AthLogoutRsp m;

		private PB_AthLogoutRsp m() {
			if (m == null) m = new PB_AthLogoutRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_AthLogoutRsp build() {
			return m();
		}
	}
}
