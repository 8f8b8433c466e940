/*
 * Declares a Wire message with no fields; its Builder has only build(), which returns one empty
 * instance created on the first call.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_CustmSimilar extends Message {


	public PB_CustmSimilar() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_CustmSimilar> {
		private PB_CustmSimilar m;

		private PB_CustmSimilar m() {
			if (m == null) m = new PB_CustmSimilar();
			return m;
		}

		@Override
		public PB_CustmSimilar build() {
			return m();
		}
	}
}
