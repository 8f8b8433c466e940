/*
 * Sends the old and new password as two byte fields at tags 1 and 2; this class holds the bytes
 * only and does not transform them.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthModifyPasswordReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString old_password;

	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString new_password;

	public PB_AthModifyPasswordReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthModifyPasswordReq> {
		private PB_AthModifyPasswordReq m;

		private PB_AthModifyPasswordReq m() {
			if (m == null) m = new PB_AthModifyPasswordReq();
			return m;
		}

		/**
		 * Setting the two fields in either order gives the same message, since each setter writes
		 * only its own field.
		 */
		public Builder old_password(ByteString v) { m().old_password = v; return this; }
		public Builder new_password(ByteString v) { m().new_password = v; return this; }

		@Override
		public PB_AthModifyPasswordReq build() {
			return m();
		}
	}
}
