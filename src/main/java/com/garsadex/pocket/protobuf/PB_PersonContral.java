/*
 * Two nullable Boolean flags, status and sex, sent as BOOL fields and set through a Builder that
 * returns its single instance from build().
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_PersonContral extends Message {

	/**
	 * Null means the flag is absent, which is not the same as false.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.BOOL)
	public Boolean status;

	@ProtoField(tag = 2, type = Message.Datatype.BOOL)
	public Boolean sex;

	public PB_PersonContral() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_PersonContral> {
		private PB_PersonContral m;

		private PB_PersonContral m() {
			if (m == null) m = new PB_PersonContral();
			return m;
		}

		public Builder status(Boolean v) { m().status = v; return this; }
		public Builder sex(Boolean v) { m().sex = v; return this; }

		@Override
		public PB_PersonContral build() {
			return m();
		}
	}
}
