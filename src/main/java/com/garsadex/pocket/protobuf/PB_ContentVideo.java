/*
 * Message wrapping one BYTES field, data, built through a Builder that lazily creates the instance
 * and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentVideo extends Message {

	/**
	 * Stays null when not set; no size limit or format is enforced here.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString data;

	public PB_ContentVideo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentVideo> {
		private PB_ContentVideo m;

		private PB_ContentVideo m() {
			if (m == null) m = new PB_ContentVideo();
			return m;
		}

		public Builder data(ByteString v) { m().data = v; return this; }

		@Override
		public PB_ContentVideo build() {
			return m();
		}
	}
}
