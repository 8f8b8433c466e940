/*
 * Holds a single STRING key, set through the Builder; build() returns the same instance its setter
 * wrote to, and key stays null if it was never set.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_PersonDataStatusDetail extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String key;

	public PB_PersonDataStatusDetail() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_PersonDataStatusDetail> {
		private PB_PersonDataStatusDetail m;

		/**
		 * Creates the message only when it is first needed.
		 */
		private PB_PersonDataStatusDetail m() {
			if (m == null) m = new PB_PersonDataStatusDetail();
			return m;
		}

		public Builder key(String v) { m().key = v; return this; }

		@Override
		public PB_PersonDataStatusDetail build() {
			return m();
		}
	}
}
