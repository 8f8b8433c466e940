/*
 * Message with an int64 time and a BYTES data field, set through chained Builder calls on one
 * lazily created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentVoice extends Message {

	/**
	 * time is independent of data; nothing here derives it from the byte length, so the two can
	 * disagree.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.INT64)
	public Long time;

	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString data;

	public PB_ContentVoice() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentVoice> {
		private PB_ContentVoice m;

		private PB_ContentVoice m() {
			if (m == null) m = new PB_ContentVoice();
			return m;
		}

		public Builder time(Long v) { m().time = v; return this; }
		public Builder data(ByteString v) { m().data = v; return this; }

		@Override
		public PB_ContentVoice build() {
			return m();
		}
	}
}
