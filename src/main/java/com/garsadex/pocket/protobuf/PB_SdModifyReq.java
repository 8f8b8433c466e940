/*
 * Wraps one nested PB_SdInfo as a request message. The Builder stores the given PB_SdInfo
 * reference itself, so changes made to that object after building show through the request.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_SdModifyReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_SdInfo sd_info;

	public PB_SdModifyReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_SdModifyReq> {
		private PB_SdModifyReq m;

		private PB_SdModifyReq m() {
			if (m == null) m = new PB_SdModifyReq();
			return m;
		}

		public Builder sd_info(PB_SdInfo v) { m().sd_info = v; return this; }

		@Override
		public PB_SdModifyReq build() {
			return m();
		}
	}
}
