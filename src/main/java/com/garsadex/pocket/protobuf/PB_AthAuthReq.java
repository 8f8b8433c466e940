/*
 * Sends the auth request as one opaque byte field, encrypt_data; this class only holds the bytes
 * and neither encrypts nor decrypts them, and the Builder returns its lazily made instance from
 * build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthAuthReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString encrypt_data;

	public PB_AthAuthReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthAuthReq> {
		private PB_AthAuthReq m;

		private PB_AthAuthReq m() {
			if (m == null) m = new PB_AthAuthReq();
			return m;
		}

		public Builder encrypt_data(ByteString v) { m().encrypt_data = v; return this; }

		@Override
		public PB_AthAuthReq build() {
			return m();
		}
	}
}
