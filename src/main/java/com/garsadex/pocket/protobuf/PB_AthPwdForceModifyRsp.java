/*
 * Reply to the forced password change carrying only a nullable INT32 result; the Builder creates
 * one message on first call and build() returns that object, so it is shared by all later builds.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthPwdForceModifyRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	public PB_AthPwdForceModifyRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthPwdForceModifyRsp> {
		private PB_AthPwdForceModifyRsp m;

		private PB_AthPwdForceModifyRsp m() {
			if (m == null) m = new PB_AthPwdForceModifyRsp();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }

		@Override
		public PB_AthPwdForceModifyRsp build() {
			return m();
		}
	}
}
