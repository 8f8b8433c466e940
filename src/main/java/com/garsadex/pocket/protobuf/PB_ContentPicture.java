/*
 * Message holding two BYTES fields, thumb and original, plus a hash string, filled through a
 * Builder that creates one instance on first use and returns it from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentPicture extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.BYTES)
	public ByteString thumb;

	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString original;

	/**
	 * The hash is a plain string; nothing here computes it from thumb or original or checks that
	 * it matches them.
	 */
	@ProtoField(tag = 3, type = Message.Datatype.STRING)
	public String hash;

	public PB_ContentPicture() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentPicture> {
		private PB_ContentPicture m;

		private PB_ContentPicture m() {
			if (m == null) m = new PB_ContentPicture();
			return m;
		}

		public Builder thumb(ByteString v) { m().thumb = v; return this; }
		public Builder original(ByteString v) { m().original = v; return this; }
		public Builder hash(String v) { m().hash = v; return this; }

		@Override
		public PB_ContentPicture build() {
			return m();
		}
	}
}
