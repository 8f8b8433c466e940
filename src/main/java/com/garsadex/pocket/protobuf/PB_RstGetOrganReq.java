/*
 * Request with a single INT32 version field under tag 1, set through the chained Builder.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstGetOrganReq extends Message {

	/**
	 * Has the same wire type as version in PB_RstGetOrganRsp, so a value read from that response
	 * can be sent back here unchanged.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer version;

	public PB_RstGetOrganReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstGetOrganReq> {
		private PB_RstGetOrganReq m;

		private PB_RstGetOrganReq m() {
			if (m == null) m = new PB_RstGetOrganReq();
			return m;
		}

		public Builder version(Integer v) { m().version = v; return this; }

		@Override
		public PB_RstGetOrganReq build() {
			return m();
		}
	}
}
