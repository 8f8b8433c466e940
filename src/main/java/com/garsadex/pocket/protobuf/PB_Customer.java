/*
 * Declares a field-less Wire message whose Builder offers only build(), which returns the same
 * lazily created empty instance on every call.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_Customer extends Message {


	public PB_Customer() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_Customer> {
		private PB_Customer m;

		private PB_Customer m() {
			if (m == null) m = new PB_Customer();
			return m;
		}

		@Override
		public PB_Customer build() {
			return m();
		}
	}
}
