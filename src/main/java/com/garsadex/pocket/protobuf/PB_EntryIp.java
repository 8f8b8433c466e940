/*
 * Single entry-server address with an INT32 type, built through a Builder that fills one lazily
 * created instance.
 */
package com.garsadex.pocket.protobuf;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class PB_EntryIp extends Message {

	@ProtoField(tag = 1, type = Message.Datatype.STRING)
	public String ip;

	/**
	 * Plain INT32 rather than an ENUM field, so any integer value encodes and decodes without an
	 * enum lookup.
	 */
	@ProtoField(tag = 2, type = Message.Datatype.INT32)
	public Integer type;

	public PB_EntryIp() {
		super(new Builder());
	}

	public static final class Builder extends Message.Builder<PB_EntryIp> {
		private PB_EntryIp m;

		private PB_EntryIp m() {
			if (m == null) m = new PB_EntryIp();
			return m;
		}

		public Builder ip(String v) { m().ip = v; return this; }
		public Builder type(Integer v) { m().type = v; return this; }

		@Override
		public PB_EntryIp build() {
			return m();
		}
	}
}
