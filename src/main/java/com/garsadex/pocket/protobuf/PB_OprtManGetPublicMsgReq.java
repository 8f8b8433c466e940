/*
 * Request with no fields, so it encodes to zero bytes; its Builder has no setters, and build()
 * simply returns the one instance that m() creates.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;

public final class PB_OprtManGetPublicMsgReq extends Message {

	public PB_OprtManGetPublicMsgReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManGetPublicMsgReq> {
		private PB_OprtManGetPublicMsgReq m;

		private PB_OprtManGetPublicMsgReq m() {
			if (m == null) m = new PB_OprtManGetPublicMsgReq();
			return m;
		}

		@Override
		public PB_OprtManGetPublicMsgReq build() {
			return m();
		}
	}
}
