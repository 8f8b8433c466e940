/*
 * Holds one signed 32-bit servertype for a built-in app, null when unset; the Builder creates the
 * message on the first setter or build() call and returns that same object.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ACBuiltAppInfo extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.INT32)
	public Integer servertype;

	public PB_ACBuiltAppInfo() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ACBuiltAppInfo> {
		private PB_ACBuiltAppInfo m;

		private PB_ACBuiltAppInfo m() {
			if (m == null) m = new PB_ACBuiltAppInfo();
			return m;
		}

		public Builder servertype(Integer v) { m().servertype = v; return this; }

		@Override
		public PB_ACBuiltAppInfo build() {
			return m();
		}
	}
}
