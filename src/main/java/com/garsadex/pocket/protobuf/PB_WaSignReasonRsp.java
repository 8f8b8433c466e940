/*
 * Response to PB_WaSignReasonReq holding a single orderId, named in camelCase like the request.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignReasonRsp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long orderId;

	public PB_WaSignReasonRsp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignReasonRsp> {
		private PB_WaSignReasonRsp m;

		private PB_WaSignReasonRsp m() {
			if (m == null) m = new PB_WaSignReasonRsp();
			return m;
		}

		public Builder orderId(Long v) { m().orderId = v; return this; }

		@Override
		public PB_WaSignReasonRsp build() {
			return m();
		}
	}
}
