/*
 * Request wrapping one PB_OprtChannelRelate as a nested MESSAGE field.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManChannelRelateReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.MESSAGE)
	public PB_OprtChannelRelate channel_relate;

	public PB_OprtManChannelRelateReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManChannelRelateReq> {
		private PB_OprtManChannelRelateReq m;

		private PB_OprtManChannelRelateReq m() {
			if (m == null) m = new PB_OprtManChannelRelateReq();
			return m;
		}

		/**
		 * Stores the given object by reference, so changing it afterwards changes what this
		 * request carries.
		 */
		public Builder channel_relate(PB_OprtChannelRelate v) { m().channel_relate = v; return this; }

		/**
		 * Returns the same instance on every call.
		 */
		@Override
		public PB_OprtManChannelRelateReq build() {
			return m();
		}
	}
}
