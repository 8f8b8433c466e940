/*
 * Per-document outcome that pairs an INT32 result with file_hash, held as raw BYTES.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_OprtManDocResult extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer result;

	/**
	 * Held as a ByteString, so the hash travels as raw bytes rather than as hex text.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.BYTES)
	public ByteString file_hash;

	public PB_OprtManDocResult() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_OprtManDocResult> {
		private PB_OprtManDocResult m;

		private PB_OprtManDocResult m() {
			// The first call creates the instance and later calls reuse it.
			if (m == null) m = new PB_OprtManDocResult();
			return m;
		}

		public Builder result(Integer v) { m().result = v; return this; }
		public Builder file_hash(ByteString v) { m().file_hash = v; return this; }

		@Override
		public PB_OprtManDocResult build() {
			return m();
		}
	}
}
