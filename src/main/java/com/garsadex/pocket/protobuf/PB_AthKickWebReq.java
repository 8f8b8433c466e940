/*
 * A request with no fields, so it encodes to an empty body; its Builder has only build(), which
 * lazily makes and returns one instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_AthKickWebReq extends Message {


	public PB_AthKickWebReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_AthKickWebReq> {
		private PB_AthKickWebReq m;

		private PB_AthKickWebReq m() {
			if (m == null) m = new PB_AthKickWebReq();
			return m;
		}

		@Override
		public PB_AthKickWebReq build() {
			return m();
		}
	}
}
