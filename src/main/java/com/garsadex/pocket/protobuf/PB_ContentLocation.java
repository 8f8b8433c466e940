/*
 * Message wrapping a single BYTES field, data, set through a Builder that lazily creates one
 * instance and returns it.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentLocation extends Message {

	/**
	 * The bytes are opaque here: no parsing or size check is done, and data stays null if never
	 * set.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString data;

	public PB_ContentLocation() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentLocation> {
		private PB_ContentLocation m;

		private PB_ContentLocation m() {
			if (m == null) m = new PB_ContentLocation();
			return m;
		}

		public Builder data(ByteString v) { m().data = v; return this; }

		@Override
		public PB_ContentLocation build() {
			return m();
		}
	}
}
