/*
 * Request to sign, paired by name with PB_WaSignRsp, whose reply carries a PB_WaSignRecord. It
 * sends wa_type and sign_index with coordinates, an address and an optional nested PB_WaWifi
 * message.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaSignReq extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	@ProtoField(tag = 2, type = Message.Datatype.ENUM)
	public PB_WaType wa_type;

	@ProtoField(tag = 3, type = Message.Datatype.INT32)
	public Integer sign_index;

	@ProtoField(tag = 4, type = Message.Datatype.DOUBLE)
	public Double latitude;

	@ProtoField(tag = 5, type = Message.Datatype.DOUBLE)
	public Double longitude;

	@ProtoField(tag = 6, type = Message.Datatype.STRING)
	public String address;

	/**
	 * wifi is a nested MESSAGE field; it may stay null, and the PB_WaWifi object is held by
	 * reference.
	 */
	@ProtoField(tag = 7, type = Message.Datatype.MESSAGE)
	public PB_WaWifi wifi;

	public PB_WaSignReq() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaSignReq> {
		private PB_WaSignReq m;

		/**
		 * The first setter or build() call creates the message, and later calls reuse it.
		 */
		private PB_WaSignReq m() {
			if (m == null) m = new PB_WaSignReq();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder wa_type(PB_WaType v) { m().wa_type = v; return this; }
		public Builder sign_index(Integer v) { m().sign_index = v; return this; }
		public Builder latitude(Double v) { m().latitude = v; return this; }
		public Builder longitude(Double v) { m().longitude = v; return this; }
		public Builder address(String v) { m().address = v; return this; }
		public Builder wifi(PB_WaWifi v) { m().wifi = v; return this; }

		@Override
		public PB_WaSignReq build() {
			return m();
		}
	}
}
