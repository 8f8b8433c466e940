/*
 * Sends a password as one ByteString field, with no old password, unlike PB_AthModifyPasswordReq;
 * the Builder lazily makes one instance and build() returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthPwdForceModifyReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString password;

	public PB_AthPwdForceModifyReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthPwdForceModifyReq> {
		private PB_AthPwdForceModifyReq m;

		private PB_AthPwdForceModifyReq m() {
			if (m == null) m = new PB_AthPwdForceModifyReq();
			return m;
		}

		public Builder password(ByteString v) { m().password = v; return this; }

		@Override
		public PB_AthPwdForceModifyReq build() {
			return m();
		}
	}
}
