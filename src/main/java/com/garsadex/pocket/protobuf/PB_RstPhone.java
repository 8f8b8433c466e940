/*
 * A two-string pair, with type under tag 1 and value under tag 2. PB_RstPerson uses it for both
 * its phones and its extend_data lists.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_RstPhone extends Message {

	/**
	 * type is free text, not an enum, so any label string is accepted.
	 */
	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String type;

	@ProtoField(tag = 2, type = Message.Datatype.STRING)
	public String value;

	public PB_RstPhone() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_RstPhone> {
		private PB_RstPhone m;

		private PB_RstPhone m() {
			if (m == null) m = new PB_RstPhone();
			return m;
		}

		public Builder type(String v) { m().type = v; return this; }
		public Builder value(String v) { m().value = v; return this; }

		@Override
		public PB_RstPhone build() {
			return m();
		}
	}
}
