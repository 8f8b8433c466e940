/*
 * Message carrying one STRING field, txt, set through a Builder whose build() returns the instance
 * it lazily created.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_ContentTxt extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String txt;

	public PB_ContentTxt() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_ContentTxt> {
		private PB_ContentTxt m;

		private PB_ContentTxt m() {
			if (m == null) m = new PB_ContentTxt();
			return m;
		}

		/**
		 * Calling txt again after build() overwrites the text in the message already returned.
		 */
		public Builder txt(String v) { m().txt = v; return this; }

		@Override
		public PB_ContentTxt build() {
			return m();
		}
	}
}
