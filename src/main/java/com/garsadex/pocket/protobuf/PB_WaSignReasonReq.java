/*
 * Sends a reason text together with serverId, orderId, signTime, a PB_WaOutType and an address;
 * PB_WaSignReasonRsp, paired by name, returns an orderId.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignReasonReq extends Message {

	/**
	 * Unlike most messages here, the fields are camelCase, so the setters are serverId(...) and
	 * not server_id(...); the tags, not the names, decide the encoding.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long serverId;

	@ProtoField(tag = 2, type = Message.Datatype.INT64)
	public Long orderId;

	@ProtoField(tag = 3, type = Message.Datatype.INT64)
	public Long signTime;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String reason;

	@ProtoField(tag = 5, type = Message.Datatype.ENUM)
	public PB_WaOutType outType;

	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String address;

	public PB_WaSignReasonReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignReasonReq> {
		private PB_WaSignReasonReq m;

		/**
		 * Creates the message on first use and then keeps returning it.
		 */
		private PB_WaSignReasonReq m() {
			if (m == null) m = new PB_WaSignReasonReq();
			return m;
		}

		public Builder serverId(Long v) { m().serverId = v; return this; }
		public Builder orderId(Long v) { m().orderId = v; return this; }
		public Builder signTime(Long v) { m().signTime = v; return this; }
		public Builder reason(String v) { m().reason = v; return this; }
		public Builder outType(PB_WaOutType v) { m().outType = v; return this; }
		public Builder address(String v) { m().address = v; return this; }

		@Override
		public PB_WaSignReasonReq build() {
			return m();
		}
	}
}
