/*
 * A location record with coordinates, an address string and an INT32 radius. PB_WaStatListRsp
 * returns a list of these alongside its sign records.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_WaPosition extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long server_id;

	/**
	 * latitude and longitude are DOUBLE on the wire, 64-bit IEEE values; this class makes no range
	 * check on them.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.DOUBLE)
	public Double latitude;

	@ProtoField(tag = 3, type = Message.Datatype.DOUBLE)
	public Double longitude;

	@ProtoField(tag = 4, type = Message.Datatype.STRING)
	public String address;

	@ProtoField(tag = 5, type = Message.Datatype.INT32)
	public Integer radius;

	public PB_WaPosition() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_WaPosition> {
		private PB_WaPosition m;

		/**
		 * Lazily creates the message on first use; build() returns that same instance, not a copy.
		 */
		private PB_WaPosition m() {
			if (m == null) m = new PB_WaPosition();
			return m;
		}

		public Builder server_id(Long v) { m().server_id = v; return this; }
		public Builder latitude(Double v) { m().latitude = v; return this; }
		public Builder longitude(Double v) { m().longitude = v; return this; }
		public Builder address(String v) { m().address = v; return this; }
		public Builder radius(Integer v) { m().radius = v; return this; }

		@Override
		public PB_WaPosition build() {
			return m();
		}
	}
}
