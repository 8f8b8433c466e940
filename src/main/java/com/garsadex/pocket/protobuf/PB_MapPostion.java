/*
 * Holds a latitude and longitude pair as two DOUBLE fields, built by a Builder whose build()
 * returns the single instance its setters filled.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_MapPostion extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.DOUBLE)
	public Double lat;

	@ProtoField(tag = 2, type = Message.Datatype.DOUBLE)
	public Double lon;

	public PB_MapPostion() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_MapPostion> {
		private PB_MapPostion m;

		/**
		 * Creating the instance lazily means a builder with no setter calls still yields a
		 * message, with both fields null.
		 */
		private PB_MapPostion m() {
			if (m == null) m = new PB_MapPostion();
			return m;
		}

		public Builder lat(Double v) { m().lat = v; return this; }
		public Builder lon(Double v) { m().lon = v; return this; }

		@Override
		public PB_MapPostion build() {
			return m();
		}
	}
}
